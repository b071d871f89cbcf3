/*
 * Gson model of a response page: the "data" array becomes the item list, which stays null when the
 * key is absent.
 */
package com.oblevel.gifwidget.giphy.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a Giphy search, as far as the app reads it.
 */
public class SearchResultPage {
    @SerializedName("data")
    private List<GifMetaData> gifMetaDataList;

    public List<GifMetaData> getGifMetaDataList() {
        return gifMetaDataList;
    }
}
