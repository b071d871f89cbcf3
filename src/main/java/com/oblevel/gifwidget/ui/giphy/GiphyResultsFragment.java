/*
 * Shows one Giphy search, taken from the arguments, as an endless grid of previews, loading
 * further pages of 25 as the user scrolls near the end. fetchMore is guarded by the fetching,
 * allFetched and failed flags; responses are posted to the main thread and ignored when
 * searchResult has changed since the request began. An empty page marks the end of results. A
 * failure blocks further loading and shows an indefinite retry snackbar when the page is visible;
 * otherwise refresh(), called by the pager, retries. The attribution view slides away once the
 * first item scrolls off, and tapping a preview sends a GIF uri to the host activity.
 */
package com.oblevel.gifwidget.ui.giphy;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.giphy.api.Call;
import com.oblevel.gifwidget.giphy.api.CallListener;
import com.oblevel.gifwidget.giphy.api.GiphyApi;
import com.oblevel.gifwidget.giphy.api.Search;
import com.oblevel.gifwidget.giphy.api.SearchResult;
import com.oblevel.gifwidget.giphy.api.model.GifMetaData;
import com.oblevel.gifwidget.giphy.api.model.SearchResultPage;

public class GiphyResultsFragment extends Fragment {
    private final GiphyApi giphyApi = new GiphyApi(GiphyApi.BETA_API_KEY);
    private GiphySelectionListener listener;
    private GiphyResultsAdapter adapter;
    /**
     * Tied to the main looper so results arriving on whatever thread the call listener runs on are
     * applied on the UI thread, where the adapter and views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchResult searchResult;
    /**
     * Running count of items received for the current search, passed to the next fetch and reset
     * to 0 by changeSearch.
     */
    private int fetched;
    private boolean fetching, allFetched, failed;
    private int previewSize;
    private View pendingView, emptyView, attributionView;
    private boolean isAttributionHidden;
    private Snackbar retrySnackbar;

    public static GiphyResultsFragment newInstance(Search search) {
        GiphyResultsFragment fragment = new GiphyResultsFragment();
        Bundle args = new Bundle();
        args.putSerializable("search", search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (GiphySelectionListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Search search = (Search) getArguments().getSerializable("search");
        searchResult = giphyApi.search(search);
        // Converts 128dp to pixels for each square grid cell; on a display with density 2.0 this
        // gives 256 pixels, with any fraction truncated by the int cast.
        previewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getContext().getResources().getDisplayMetrics());
        adapter = new GiphyResultsAdapter();
        // Starts loading the first page before any view exists, which is why changeSearch and
        // updateViewVisibility check the views for null.
        changeSearch(searchResult);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        searchResult = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View resultView = inflater.inflate(R.layout.fragment_giphy_results, container, false);
        GridView resultGrid = resultView.findViewById(R.id.results);
        emptyView = resultView.findViewById(R.id.no_results);
        pendingView = resultView.findViewById(R.id.search_in_progress);
        attributionView = resultView.findViewById(R.id.giphy_attribution);
        resultGrid.setAdapter(adapter);
        resultGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more once the last visible item passes 80 percent of the list: with 25
                // items, first 10 and 11 visible, 21 exceeds 20 and a fetch starts. This runs on
                // every scroll event; fetchMore's guards stop duplicate requests.
                if(firstVisibleItem + visibleItemCount > totalItemCount * 0.8f) {
                    fetchMore();
                }
                if(firstVisibleItem > 0)
                {
                    hideAttribution();
                } else {
                    showAttribution();
                }
            }
        });
        // When the view is recreated after data has arrived, this hides the progress view and
        // shows the empty view as the current state requires.
        updateViewVisibility();
        return resultView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Nulling the views lets changeSearch and updateViewVisibility skip them while the
        // fragment has no view.
        pendingView = null;
        emptyView = null;
        attributionView = null;
        if(retrySnackbar != null)
        {
            retrySnackbar.dismiss();
        }
        retrySnackbar = null;
        super.onDestroyView();
    }

    private void hideAttribution() {
        // onScroll calls this repeatedly, so the flag makes the slide play only when the state
        // actually changes.
        if(!isAttributionHidden) {
            isAttributionHidden = true;
            // Moves the view down by its own full height; setFillAfter keeps it there after the
            // animation ends.
            TranslateAnimation translate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f);
            translate.setFillAfter(true);
            translate.setDuration(500);
            attributionView.startAnimation(translate);
        }
    }

    private void showAttribution() {
        if(isAttributionHidden) {
            isAttributionHidden = false;
            // Reverses the hide animation, sliding the view up from one height below back into
            // place.
            TranslateAnimation translate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 0f);
            translate.setFillAfter(true);
            translate.setDuration(500);
            attributionView.startAnimation(translate);
        }
    }

    private void changeSearch(SearchResult searchResult) {
        if(retrySnackbar != null)
        {
            retrySnackbar.dismiss();
            retrySnackbar = null;
        }
        this.searchResult = searchResult;
        // Resets all paging state before the first fetch so an earlier failure or end of results
        // does not block the new search.
        this.fetching = false;
        this.failed = false;
        this.fetched = 0;
        this.allFetched = false;
        if(pendingView != null)
        {
            pendingView.setVisibility(View.VISIBLE);
        }
        if(emptyView != null)
        {
            emptyView.setVisibility(View.GONE);
        }
        adapter.clear();
        fetchMore();
    }

    private void updateViewVisibility() {
        // The progress view is hidden once any item has arrived or the end is reached; the empty
        // view shows only when the end is reached with no items.
        if(pendingView != null && (!adapter.isEmpty() || allFetched)) {
            pendingView.setVisibility(View.GONE);
        }
        if(emptyView != null && adapter.isEmpty() && allFetched) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void fetchMore() {
        if(searchResult == null || fetching || allFetched || failed)
        {
            return;
        }
        // Captured so responses can be compared with the search that is current when they arrive,
        // dropping stale ones.
        final SearchResult currentSearchResult = searchResult;
        // fetched, the running count of received items, is passed along with a page size of 25.
        final Call<SearchResultPage> call = searchResult.fetch(fetched, 25);
        // Set before listening so scroll events while the request is in flight return early in the
        // guard above.
        fetching = true;
        call.listen(new CallListener<SearchResultPage>() {
            @Override
            public void onSuccess(final SearchResultPage result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A response for a replaced search is dropped without touching the flags,
                        // which changeSearch has already reset.
                        if (searchResult == currentSearchResult) {
                            succeeded(result);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Throwable t) {
                Log.w("gifwidget", "Failed to retrieve searchResult", t);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchResult == currentSearchResult) {
                            // Cleared here rather than in failed so the in-flight flag drops even
                            // when no snackbar can be shown.
                            fetching = false;
                            failed(t);
                        }
                    }
                });
            }
        });
    }

    private void succeeded(SearchResultPage result) {
        fetching = false;
        failed = false;
        // Only an empty page ends loading; a short non-empty page still lets the next scroll
        // request more.
        if(result.getGifMetaDataList().size() == 0)
        {
            allFetched = true;
        }
        updateResult(result);
    }

    private void failed(Throwable t) {
            // Set before the early return so fetchMore stays blocked until retry clears it, even
            // with no snackbar shown.
            failed = true;
        // getUserVisibleHint is false for pager pages not on screen, so no snackbar is raised over
        // another page.
        if(getView() == null || !getUserVisibleHint())
        {
            // no view, or a pager page that is not on screen; refresh() retries later
            return;
        }
        if(retrySnackbar != null)
        {
            retrySnackbar.dismiss();
        }
        // An indefinite snackbar stays until its action is tapped or it is dismissed; any earlier
        // one is dismissed first so they do not stack.
        retrySnackbar = Snackbar.make(getView(), R.string.giphy_connection_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.giphy_connection_error_try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retry();
                    }
                });
        retrySnackbar.show();
    }

    private void retry() {
        if(retrySnackbar != null) {
            retrySnackbar.dismiss();
            retrySnackbar = null;
        }
        // Must be cleared before fetchMore, which returns early while failed is true.
        failed = false;
        fetchMore();
    }

    private void updateResult(SearchResultPage result) {
        fetched += result.getGifMetaDataList().size();
        adapter.addAll(result.getGifMetaDataList());
        updateViewVisibility();
    }

    public void refresh() {
        // Does nothing unless the last fetch failed, so selecting a healthy page causes no reload.
        if(failed) {
            retry();
        }
    }

    private void gifSelected(GifMetaData item) {
        // The selection uses the downsized rendition, while grid cells show the fixed-width
        // downsampled one.
        listener.giphyGifSelected(Uri.parse(item.getImageSet().getDownsized().getUrl()));
    }

    /**
     * Giphy result item adapter basically.
     */
    private class GiphyResultsAdapter extends ArrayAdapter<GifMetaData> {

        public GiphyResultsAdapter() {
            // Resource id 0 is never inflated, because getView builds its own item view.
            super(GiphyResultsFragment.this.getContext(), 0);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView preview;
            if(convertView != null)
            {
                // Cancels any pending Glide load on the recycled cell so an older image cannot
                // land in it after the new one is requested.
                Glide.clear(convertView);
                preview = (ImageView)convertView;
            } else {
                preview = (ImageView) LayoutInflater.from(getContext()).inflate(
                        R.layout.partial_list_item_gif_preview, parent, false);
                preview.setLayoutParams(new AbsListView.LayoutParams(previewSize, previewSize));
            }
            // Set on every call because a recycled cell can now show a different position.
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GiphyResultsFragment.this.gifSelected(getItem(position));
                }
            });

            GifMetaData item = getItem(position);
            final Uri uri = Uri.parse(item.getImageSet().getFixedWidthDownsampled().getUrl());
            Glide.with(GiphyResultsFragment.this)
                    .load(uri)
                    .fitCenter()
                    .error(R.drawable.gifwidget_error_512)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(preview);

            return preview;
        }
    }
}
