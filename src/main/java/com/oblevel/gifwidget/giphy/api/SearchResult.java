/*
 * One search's results, read a page at a time by offset and limit.
 */
package com.oblevel.gifwidget.giphy.api;

import com.oblevel.gifwidget.giphy.api.model.SearchResultPage;

/**
 * The pages of one search.
 */
public interface SearchResult {
    Call<SearchResultPage> fetch(int offset, int limit);
}
