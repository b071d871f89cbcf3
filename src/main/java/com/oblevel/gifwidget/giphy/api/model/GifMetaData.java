/*
 * Gson model of one result item; only the "images" object is mapped, into an ImageSet.
 */
package com.oblevel.gifwidget.giphy.api.model;

import com.google.gson.annotations.SerializedName;

public class GifMetaData {
    @SerializedName("images")
    private ImageSet imageSet;

    public ImageSet getImageSet() {
        return imageSet;
    }
}
