/*
 * Gson fills these fields from the "downsized" and "fixed_width_downsampled" keys; a key missing
 * from the JSON leaves its getter returning null.
 */
package com.oblevel.gifwidget.giphy.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The renditions of one GIF.
 */
public class ImageSet {
    @SerializedName("downsized")
    private Image downsized;

    @SerializedName("fixed_width_downsampled")
    private Image fixedWidthDownsampled;

    public Image getDownsized() {
        return downsized;
    }

    public Image getFixedWidthDownsampled() {
        return fixedWidthDownsampled;
    }
}
