/*
 * Immutable value passed to decoding; GifDecoder scales any frame whose width times height exceeds
 * maxPixels.
 */
package com.oblevel.gifwidget.gif;

/**
 * Limits for decoding: the largest frame area in pixels. Integer.MAX_VALUE means no limit.
 */
public final class DecodeSettings {
    public final int maxPixels;

    public DecodeSettings(int maxPixels) {
        this.maxPixels = maxPixels;
    }
}
