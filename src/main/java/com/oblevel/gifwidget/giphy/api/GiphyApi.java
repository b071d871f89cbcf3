/*
 * Client for the Giphy HTTP API that builds trending or search URLs and fetches result pages
 * asynchronously with OkHttp. search() only builds the URL; each fetch() on the returned
 * SearchResult adds offset and limit, enqueues the request and at once returns a
 * SearchResultCallback. That object receives OkHttp's callback on a client thread, parses the body
 * with Gson into a SearchResultPage, and hands the outcome to its single listener, whether the
 * listener is set before or after the response arrives.
 */
package com.oblevel.gifwidget.giphy.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.oblevel.gifwidget.giphy.api.model.SearchResultPage;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class GiphyApi {

    public static final String BETA_API_KEY = "YOUR_GIPHY_API_KEY";
    // The system property points the app at another server, such as the stand-in in stubs/giphy.
    private static final String GIPHY_BASE_URL =
            System.getProperty("gifwidget.giphy.url", "https://api.giphy.com/v1");
    
    private final String apiKey;
    private final Gson gson;
    private final TypeAdapter<SearchResultPage> partialSearchResultAdapter;
    private final OkHttpClient client;
	

    public GiphyApi(String apiKey) {
        this.gson = new Gson();
        this.partialSearchResultAdapter = gson.getAdapter(SearchResultPage.class);
        this.client = new OkHttpClient();
        this.apiKey = apiKey;
    }

	public SearchResult search(Search search) {
		return createSearchResult(getUrl(search));
	}

    /**
     * The path is category then endpoint, e.g. GIFS with query cat gives base/gifs/search with
     * api_key and q=cat, and STICKERS with a null query gives base/stickers/trending.
     */
    private HttpUrl getUrl(Search search) {
        HttpUrl.Builder builder = getUrlBuilder();
        builder.addPathSegment(getCategoryPath(search.category));
        if (search.query == null) {
            builder.addPathSegment("trending");
        } else {
            builder.addPathSegment("search");
            builder.setQueryParameter("q", search.query);
        }
        return builder.build();
    }

    private String getCategoryPath(Search.Category category) {
        switch (category) {
            case STICKERS:
                return "stickers";
            case GIFS:
                return "gifs";
            default:
                throw new IllegalArgumentException("Unknown category");
        }
    }

	private SearchResult createSearchResult(final HttpUrl url) {
		return new SearchResult() {
            @Override
            public Call<SearchResultPage> fetch(int offset, int limit) {
                // setQueryParameter replaces any existing value, so each request carries one
                // offset and one limit; offset 25 with limit 25 skips the first 25 results and
                // asks for the next 25.
                HttpUrl requestUrl = url.newBuilder()
                        .setQueryParameter("offset", offset + "")
                        .setQueryParameter("limit", limit + "")
                        .build();

                Request request = new Request.Builder().url(requestUrl).get().build();

                SearchResultCallback callback = new SearchResultCallback();
                // enqueue runs the request on OkHttp's threads, so fetch returns before any result
                // exists.
                client.newCall(request).enqueue(callback.clientCallback);
                return callback;
            }
		};
	}


    private HttpUrl.Builder getUrlBuilder() {
        return HttpUrl.parse(GIPHY_BASE_URL).newBuilder()
                .addQueryParameter("api_key", apiKey);
    }

    private class SearchResultCallback implements Call<SearchResultPage> {
        /**
         * Guards listener, finished, result, error and exception, since OkHttp's thread writes
         * them while the caller's thread may call listen.
         */
        private final Object lock = new Object();
        private CallListener<SearchResultPage> listener;
        private boolean finished;

        /**
         * Valid if {@link #finished} and !{@link #error}
         */
        private SearchResultPage result;
        private boolean error;

        private Throwable exception;
        private final Callback clientCallback = new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                SearchResultCallback.this.failed(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                SearchResultCallback.this.succeeded(response);
            }
        };

        private void failed(IOException e) {
            /**
             * Calls back on the OkHttp client thread.
             */
            synchronized (lock) {
                finished = true;
                error = true;
                exception = e;
                callListener();
            }
        }

        private void succeeded(Response response) {
            /**
             * Calls back on the OkHttp client thread.
             */
            // An error status, such as a refused key, carries no result page.
            if (!response.isSuccessful()) {
                // The response is closed here because no body is read on this path; a status of
                // 403, for example, fails with "Unexpected HTTP status 403".
                response.close();
                failed(new IOException("Unexpected HTTP status " + response.code()));
                return;
            }
            // Parsing runs on the client thread before taking the lock, so a slow body doesn't
            // block listen.
            JsonReader reader = gson.newJsonReader(response.body().charStream());
            SearchResultPage parsedResult;
            try {
                parsedResult = partialSearchResultAdapter.read(reader);
            } catch(Throwable thr) {
                response.body().close();
                synchronized (lock) {
                    finished = true;
                    error = true;
                    exception = thr;
                    callListener();
                    return;
                }
            }
            response.body().close();
            synchronized (lock) {
                finished = true;
                this.result = parsedResult;
                callListener();
            }
        }

        @Override
        public void cancel() {
        }

        @Override
        public void listen(CallListener<SearchResultPage> listener) {
            if (listener == null) {
                throw new NullPointerException();
            }
            // Checking finished under the same lock as the callbacks means the outcome is
            // delivered whether the response came before or after this call; if before, the
            // listener runs here on the caller's thread.
            synchronized (this.lock) {
                if (this.listener != null) {
                    throw new IllegalStateException("Listener is already set");
                }
                this.listener = listener;
                if (this.finished) {
                    callListener();
                }
            }
        }

        /**
         * Must run with lock held; it does nothing until a listener is set, so whichever of listen
         * and the OkHttp callback comes second delivers the outcome, once.
         */
        private void callListener() {
            if (this.listener != null) {
                if (error) {
                    this.listener.onFailure(exception);
                } else {
                    this.listener.onSuccess(result);
                }
            }
        }
    }
}
