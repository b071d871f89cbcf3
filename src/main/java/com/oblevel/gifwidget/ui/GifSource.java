/*
 * Plain constants with no data; callers tell sources apart by the constant alone.
 */
package com.oblevel.gifwidget.ui;

/**
 * The places a new GIF can come from.
 */
public enum GifSource {
    FILE,
    GIPHY,
    PICKER,
    IMAGE_SEARCH
}
