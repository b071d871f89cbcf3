/*
 * Exercises the Giphy browser against a local HTTP stub that serves GIFs written into a temporary
 * directory: 30 stickers and three gifs. The stub starts once for the class, and its URL reaches
 * the app through the gifwidget.giphy.url system property. The UI test stops the stub so the first
 * loads fail, then restarts it on the same port for the retry, and goes on to page, search and
 * pick a GIF. The API test calls GiphyApi directly and turns its listener callbacks into a
 * CompletableFuture.
 */
package com.oblevel.gifwidget.ui.giphy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.TestHost;
import com.oblevel.gifwidget.giphy.api.CallListener;
import com.oblevel.gifwidget.giphy.api.GiphyApi;
import com.oblevel.gifwidget.giphy.api.Search;
import com.oblevel.gifwidget.giphy.api.model.SearchResultPage;
import com.oblevel.gifwidget.ui.WidgetConfigActivity;
import com.oblevel.gifwidget.ui.WidgetConfigActivityTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import giphy.GiphyStub;

/**
 * Runs against the Giphy stand-in of stubs/giphy on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class GiphyTest {
    private static File root;
    private static HttpServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        root = Files.createTempDirectory("giphy").toFile();
        // Thirty stickers, sticker-10 to sticker-39, enough for a first page of 25 and a second of
        // 5.
        for (int i = 10; i < 40; i++) {
            TestHost.writeGif(new File(root, "stickers/sticker-" + i + ".gif"), 4, 4, i % 4);
        }
        // Two of the three names contain "cat", which the search below relies on.
        for (String name : new String[] {"cat-dance", "cat-sleep", "dog"}) {
            TestHost.writeGif(new File(root, "gifs/" + name + ".gif"), 8, 8, name.length() % 4);
        }
        // Port 0 lets the system pick a free port, read back from the server's address.
        stub = GiphyStub.start(root, 0);
        // Points the app's API base at the stub's /v1 path.
        System.setProperty("gifwidget.giphy.url",
                "http://127.0.0.1:" + stub.getAddress().getPort() + "/v1");
    }

    @AfterClass
    public static void stopStub() {
        stub.stop(0);
    }

    private static Fragment searchResults(GiphyBrowseFragment browse) throws Exception {
        // Submitting a query replaces the categories in R.id.giphy_content with a results
        // fragment.
        TestHost.waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.giphy_content)
                instanceof GiphyResultsFragment);
        return browse.getChildFragmentManager().findFragmentById(R.id.giphy_content);
    }

    private static GridView awaitResults(Fragment results, int count) throws Exception {
        // The fragment's view may not exist yet, so it is null-checked before the grid's count is
        // compared.
        TestHost.waitFor(() -> results.getView() != null && ((GridView) results.getView()
                .findViewById(R.id.results)).getAdapter().getCount() == count);
        return results.getView().findViewById(R.id.results);
    }

    @Test
    public void browseTabsPageSearchRetryAndPickAGif() throws Exception {
        int port = stub.getAddress().getPort();
        // The port is kept so the stub can be restarted where the app already points, and stopping
        // it now makes the first loads fail.
        stub.stop(0);
        WidgetConfigActivity activity = WidgetConfigActivityTest.open(5);
        activity.findViewById(R.id.giphy_search_item).performClick();
        // Failed loads show a Retry action.
        TestHost.waitFor(() -> TestHost.texts(activity.getWindow().getDecorView()).contains("Retry"));
        GiphyBrowseFragment browse = (GiphyBrowseFragment) WidgetConfigActivityTest.shown(activity);
        assertEquals("GIPHY", activity.getSupportActionBar().getTitle());
        Fragment categories = browse.getChildFragmentManager().findFragmentById(R.id.giphy_content);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; position 0
        // is Stickers, 1 is GIFs.
        Fragment stickers = categories.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.giphy_pager + ":0");
        Fragment gifs = categories.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.giphy_pager + ":1");

        stub = GiphyStub.start(root, port);
        // Both tabs failed; the bar retries the Stickers tab on screen, turning to GIFs retries it.
        clickText(activity.getWindow().getDecorView(), "Retry");
        // The first sticker page holds 25 of the 30 files.
        GridView stickerGrid = awaitResults(stickers, 25);
        ViewPager pager = (ViewPager) categories.getView();
        pager.setCurrentItem(1);
        GridView gifGrid = awaitResults(gifs, 3);
        pager.setCurrentItem(0);
        // Selection needs laid-out rows, so the grid must have children first.
        TestHost.waitFor(() -> stickerGrid.getChildCount() > 0);
        stickerGrid.setSelection(24);
        // Moving to the last loaded item fetches the next page: 25 + 5 = 30.
        awaitResults(stickers, 30);

        // Leaves the GIFs tab on screen for the pick at the end.
        pager.setCurrentItem(1);

        SearchView search = browse.getView().findViewById(R.id.giphy_search);
        search.setQuery("cat", true);
        // "cat" matches cat-dance and cat-sleep, and the bar title becomes the query.
        awaitResults(searchResults(browse), 2);
        assertEquals("cat", activity.getSupportActionBar().getTitle());
        // Back pops the results, restoring the categories and the GIPHY title.
        activity.onBackPressed();
        assertEquals(categories, browse.getChildFragmentManager().findFragmentById(R.id.giphy_content));
        assertEquals("GIPHY", activity.getSupportActionBar().getTitle());

        // No served file matches "zebra", so the empty state must show.
        search.setQuery("zebra", true);
        Fragment empty = searchResults(browse);
        TestHost.waitFor(() -> empty.getView().findViewById(R.id.no_results).isShown());
        activity.onBackPressed();

        // The first GIF is cat-dance; choosing it stores a copy, compared byte for byte with the
        // served file.
        gifGrid.getAdapter().getView(0, null, gifGrid).performClick();
        File chosen = (File) WidgetConfigActivityTest.awaitSettings(activity).getArguments()
                .getSerializable("file");
        assertArrayEquals(Files.readAllBytes(new File(root, "gifs/cat-dance.gif").toPath()),
                Files.readAllBytes(chosen.toPath()));
    }

    /**
     * Searches the view tree depth first and clicks every TextView whose text equals the given
     * one, not just the first.
     */
    private static void clickText(View view, String text) {
        if (view instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static CompletableFuture<SearchResultPage> fetch(String apiKey, int offset, int limit) {
        // Success completes the future with the page and failure completes it exceptionally, so
        // callers can block on get with a timeout.
        final CompletableFuture<SearchResultPage> page = new CompletableFuture<>();
        new GiphyApi(apiKey)
                .search(new Search.Builder(Search.Category.GIFS).query("cat").build())
                .fetch(offset, limit)
                .listen(new CallListener<SearchResultPage>() {
                    @Override
                    public void onSuccess(SearchResultPage result) {
                        page.complete(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        page.completeExceptionally(t);
                    }
                });
        return page;
    }

    @Test
    public void apiAsksForTheCategoryWordsAndPageAndParsesTheResult() throws Exception {
        // Offset 1 with limit 5 over the two cat matches leaves only cat-sleep.
        SearchResultPage result = fetch(GiphyApi.BETA_API_KEY, 1, 5).get(10, TimeUnit.SECONDS);
        assertEquals(1, result.getGifMetaDataList().size());
        assertTrue(result.getGifMetaDataList().get(0).getImageSet().getDownsized().getUrl()
                .endsWith("/media/gifs/cat-sleep.gif"));

        // A refused key is an error status, not a page.
        try {
            fetch("", 0, 5).get(10, TimeUnit.SECONDS);
            fail("an error status was reported as a page");
        } catch (ExecutionException expected) {
            // get wraps the listener's failure in ExecutionException; the cause must be an
            // IOException.
            assertTrue(expected.getCause() instanceof IOException);
        }
    }
}
