/*
 * Hosts a two-page ViewPager of trending Giphy results, stickers on page 0 and GIFs on page 1,
 * each a GiphyResultsFragment created once in onCreate and held by the adapter under the child
 * fragment manager. When a page is selected, the parent fragment is told the new category and the
 * page is asked to refresh, which retries a failed load. The host activity must implement
 * GiphySelectionListener and the parent fragment ActiveCategoryListener, since onAttach casts
 * both.
 */
package com.oblevel.gifwidget.ui.giphy;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.giphy.api.Search;
import com.oblevel.gifwidget.ui.FixedFragmentPagerAdapter;

public class GiphyCategoriesFragment extends Fragment implements GiphySelectionListener {

    private ViewPager viewPager;
    private FixedFragmentPagerAdapter adapter;
    private GiphySelectionListener listener;
    private ActiveCategoryListener categoryListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (GiphySelectionListener) context;
        // The fragment must be nested inside a parent implementing ActiveCategoryListener; page
        // changes call it without a null check.
        categoryListener = (ActiveCategoryListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Dropping both listeners on detach stops the fragment keeping its old activity and parent
        // alive.
        categoryListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Search gifSearch = new Search.Builder(Search.Category.GIFS).trending().build();
        Search stickerSearch = new Search.Builder(Search.Category.STICKERS).trending().build();
        String stickersTitle = getResources().getString(R.string.title_stickers);
        String gifsTitle = getResources().getString(R.string.title_gifs);
        // The fragment order here must match the title order and the position mapping in
        // onPageSelected, where 0 means stickers.
        adapter = new FixedFragmentPagerAdapter(getChildFragmentManager(),
                new Fragment[] {
                        GiphyResultsFragment.newInstance(stickerSearch),
                        GiphyResultsFragment.newInstance(gifSearch)
                },
                new String[] {
                        stickersTitle,
                        gifsTitle
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewPager = (ViewPager)inflater.inflate(R.layout.fragment_giphy_categories, container, false);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 maps to STICKERS and any other position to GIFS, matching the two
                // pages built in onCreate.
                categoryListener.onCategoryChanged(position == 0 ? Search.Category.STICKERS : Search.Category.GIFS);
                GiphyResultsFragment activeFragment = (GiphyResultsFragment) adapter.getItem(position);
                // Refresh lets a page whose earlier load failed while off screen retry once it
                // becomes visible.
                activeFragment.refresh();
            }
        });
        return viewPager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the pager when the view is torn down; the adapter and its fragments live until
        // onDestroy.
        viewPager = null;
    }

    @Override
    public void giphyGifSelected(Uri uri) {
        // Passes the selected GIF's uri straight on to the host activity.
        listener.giphyGifSelected(uri);
    }

    public interface ActiveCategoryListener {
        void onCategoryChanged(Search.Category category);
    }
}
