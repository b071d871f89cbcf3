/*
 * Runs Giphy browsing inside a child fragment manager, with every page in the giphy_content
 * container. Creation places GiphyCategoriesFragment there; each submitted search replaces the
 * current page with results and pushes a back-stack entry. The categories fragment reports tab
 * switches through onCategoryChanged, which sets the category for the next search. Every
 * back-stack change is forwarded to the host activity.
 */
package com.oblevel.gifwidget.ui.giphy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.giphy.api.Search;
import com.oblevel.gifwidget.ui.WidgetConfigActivity;

/**
 * Browses Giphy: the trending tabs of GiphyCategoriesFragment, and a search field whose words open
 * a GiphyResultsFragment for the active tab's category on this fragment's back stack.
 */
public class GiphyBrowseFragment extends Fragment
        implements GiphyCategoriesFragment.ActiveCategoryListener {

    /**
     * Used for searches made before the categories fragment reports its tab.
     */
    private Search.Category activeCategory = Search.Category.STICKERS;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity titles its bar from the deepest back stack, so it is told of each change.
        getChildFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        ((WidgetConfigActivity) getActivity()).updateActionBar();
                    }
                });
        // Only on first creation: after recreation the child manager restores its own pages, and
        // another replace would drop a restored results page.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.giphy_content, new GiphyCategoriesFragment())
                    .commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_giphy_browse, container, false);
        SearchView searchView = view.findViewById(R.id.giphy_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView takes no default
                // action; typing alone opens nothing.
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return view;
    }

    private void search(String query) {
        // Trimming turns a whitespace-only query into an empty one, which opens no page.
        final String words = query.trim();
        if (words.isEmpty()) {
            return;
        }
        Search search = new Search.Builder(activeCategory).query(words).build();
        // Each search pushes its own entry, so two searches in a row need two Back presses to
        // reach the categories again. The trimmed words become the entry's breadcrumb title.
        getChildFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.giphy_content, GiphyResultsFragment.newInstance(search))
                .setBreadCrumbTitle(words)
                .commit();
    }

    @Override
    public void onCategoryChanged(Search.Category category) {
        // Pages already on screen keep the category they were built with.
        activeCategory = category;
    }
}
