/*
 * Immutable, serializable description of one Giphy request, made through Builder; its fields are
 * package-private, so only classes of this package read them.
 */
package com.oblevel.gifwidget.giphy.api;

import java.io.Serializable;

/**
 * What to ask Giphy for: the trending items of a category, or those matching a query.
 */
public final class Search implements Serializable {

    public enum Category {
        GIFS,
        STICKERS
    }

    final Category category;
    /**
     * null for trending.
     */
    final String query;

    private Search(Category category, String query) {
        this.category = category;
        this.query = query;
    }

    /**
     * The category is fixed at construction; query and trending overwrite each other, so the last
     * call wins. Only null means trending, so query("") still builds a query.
     */
    public static class Builder {
        private final Category category;
        private String query;

        public Builder(Category category) {
            this.category = category;
        }

        public Builder trending() {
            query = null;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Search build() {
            return new Search(category, query);
        }
    }
}
