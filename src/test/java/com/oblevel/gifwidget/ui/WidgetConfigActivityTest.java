/*
 * Drives the widget configure screen the way a home screen does. An ACTION_APPWIDGET_CONFIGURE
 * intent carrying a widget id opens it on the source list, and choosing a file swaps in the
 * settings fragment, whose preview is decoded in the background at the chosen quality. The create
 * button then saves the GIF, stores its configuration, starts the widget service and returns
 * RESULT_OK. The public static helpers open the activity, find the fragment in R.id.content and
 * wait for settings and preview, and the Giphy tests reuse them. Tests that must control timing
 * replace the AsyncTask executor with a list and run the queued tasks by hand.
 */
package com.oblevel.gifwidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;

import com.oblevel.gifwidget.GifWidgetProviderResizable;
import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.TestHost;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the activity already taken through setup(), that is created, started and resumed.
     */
    public static WidgetConfigActivity open(int widgetId) {
        return openController(widgetId).get();
    }

    /** The home screen opens the configure activity for a new widget id. */
    static ActivityController<WidgetConfigActivity> openController(int widgetId) {
        // Done before setup(), which runs the activity's whole create-to-resume sequence.
        TestHost.supplyServiceBinder();
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup();
    }

    public static Fragment shown(WidgetConfigActivity activity) {
        // The flow shows one step at a time in R.id.content, so this returns whichever fragment is
        // on screen, or null before one is added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public static WidgetSettingsFragment awaitSettings(WidgetConfigActivity activity)
            throws Exception {
        // Settings appear asynchronously after a file is chosen, so this polls instead of reading
        // at once.
        TestHost.waitFor(() -> shown(activity) instanceof WidgetSettingsFragment);
        return (WidgetSettingsFragment) shown(activity);
    }

    static ImageView awaitPreview(WidgetSettingsFragment settings) throws Exception {
        ImageView preview = settings.getView().findViewById(R.id.preview_image_view);
        // While a decode is pending the view holds a BitmapDrawable; the preview is ready once it
        // holds something else, which the helpers below read as an AnimationDrawable.
        TestHost.waitFor(() -> !(preview.getDrawable() instanceof BitmapDrawable));
        return preview;
    }

    static int previewWidth(ImageView preview) {
        // Width of the first frame's bitmap, i.e. the size the preview was decoded at; it throws
        // ClassCastException if the preview is not yet animated.
        return ((BitmapDrawable) ((AnimationDrawable) preview.getDrawable()).getFrame(0))
                .getBitmap().getWidth();
    }

    @Test
    public void withAWidgetIdTheSourceScreenShows() {
        WidgetConfigActivity activity = open(7);
        assertTrue(shown(activity) instanceof SourceSelectionFragment);
        String texts = TestHost.texts(activity.getWindow().getDecorView());
        // No widget has a saved configuration here, so the recent-GIFs source must be absent while
        // Giphy is offered.
        assertTrue(texts.contains(app.getString(R.string.source_giphy)));
        assertFalse(texts.contains(app.getString(R.string.source_recent)));
    }

    @Test
    public void withoutAWidgetIdItFinishesWithNoResult() {
        // No extra means no widget id, so the activity must give up at once with RESULT_CANCELED
        // and no data, which tells the home screen not to add the widget.
        ActivityController<WidgetConfigActivity> controller =
                Robolectric.buildActivity(WidgetConfigActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertNull(shadowOf(controller.get()).getResultIntent());
    }

    @Test
    public void settingsPreviewEachQualityAndCreateTheWidget() throws Exception {
        // Writes a 100×50 GIF; the frame check below expects two frames from it.
        File gif = TestHost.writeGif(new File(app.getCacheDir(), "cat.gif"), 100, 50, 0, 1);
        WidgetConfigActivity activity = open(7);
        activity.fileSelected(gif);
        WidgetSettingsFragment settings = awaitSettings(activity);
        ImageView preview = awaitPreview(settings);
        assertEquals(2, ((AnimationDrawable) preview.getDrawable()).getNumberOfFrames());
        // LOW allows 40 dp squared: 1600 px at this density.
        assertEquals(56, previewWidth(preview));

        settings.getView().findViewById(R.id.quality_radio_me).performClick();
        // Changing quality first resets the preview to the placeholder bitmap; a fresh decode is
        // then awaited.
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);
        awaitPreview(settings);
        // MEDIUM keeps the GIF's full 100 px width.
        assertEquals(100, previewWidth(preview));

        settings.getView().findViewById(R.id.create_widget_button).performClick();
        // The saved copy is named after the SHA-1 of the GIF's bytes, recomputed here from the
        // same parameters.
        File saved = new File(app.getFilesDir(),
                "saved-" + TestHost.sha1(TestHost.gif(100, 50, 0, 1)) + ".gif");
        assertTrue(saved.exists());
        // The temporary copy is removed once the widget is created.
        assertFalse(new File(app.getFilesDir(), "_temporary.gif").exists());
        assertEquals(new WidgetConfiguration(saved, WidgetQuality.MEDIUM),
                new WidgetPreferences(app, 7).get());
        java.util.List<Intent> started = shadowOf(app).getAllStartedServices();
        // The configured-widget request is expected to be the latest service started.
        Intent service = started.get(started.size() - 1);
        assertEquals(GifWidgetService.ACTION_WIDGET_CONFIGURED, service.getAction());
        assertEquals(7, service.getIntExtra(GifWidgetService.EXTRA_WIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result echoes the widget id, which the home screen needs in order to place the
        // widget.
        assertEquals(7, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void closingTheSettingsCancelsTheLatestPreviewAfterAnEarlierOneFinished()
            throws Exception {
        // The file already sits in filesDir under a saved- name, like a GIF chosen earlier.
        File gif = TestHost.writeGif(new File(app.getFilesDir(), "saved-c.gif"), 100, 50, 0, 1);
        ActivityController<WidgetConfigActivity> controller = openController(7);
        // Lets work posted during setup run before the executor is replaced.
        TestHost.idle();
        List<Runnable> decodes = new ArrayList<>();
        // From here background tasks queue into decodes instead of running, so each decode is run
        // by hand.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        controller.get().fileSelected(gif);
        WidgetSettingsFragment settings = awaitSettings(controller.get());
        settings.getView().findViewById(R.id.quality_radio_me).performClick();
        // Runs only the first decode (LOW); MEDIUM's, queued by the click, stays pending at index
        // 1.
        decodes.get(0).run();
        awaitPreview(settings);
        // Closes the screen while MEDIUM's decode is still queued.
        controller.pause().stop().destroy();
        // Not cancelled, MEDIUM's preview would be drawn for the closed screen.
        decodes.get(1).run();
        // There is no assertion: the test passes if the late decode and idle raise nothing against
        // the destroyed screen.
        TestHost.idle();
    }

    @Test
    public void aFileThatIsNoGifPreviewsTheErrorImage() throws Exception {
        File text = new File(app.getCacheDir(), "notes.gif");
        // A file with a .gif name but text content, which cannot be decoded.
        java.nio.file.Files.write(text.toPath(), "no gif".getBytes());
        WidgetConfigActivity activity = open(7);
        activity.fileSelected(text);
        ImageView preview =
                awaitSettings(activity).getView().findViewById(R.id.preview_image_view);
        // The error image is recognised by the drawable resource it was created from.
        TestHost.waitFor(() -> shadowOf(preview.getDrawable()).getCreatedFromResId() == R.drawable.gifwidget_error_512);
    }

    @Test
    public void recentGifsShowEachFileOnceAtItsBestQualityAndAreUsedWithoutACopy()
            throws Exception {
        File a = TestHost.writeGif(new File(app.getFilesDir(), "saved-a.gif"), 200, 100, 0);
        File b = TestHost.writeGif(new File(app.getFilesDir(), "saved-b.gif"), 200, 100, 1);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Three widgets use two files: a at LOW and at HIGH, b at LOW. The list must therefore
        // merge a's two entries.
        int[] ids = shadowOf(manager).createWidgets(GifWidgetProviderResizable.class,
                R.layout.widget_image, 3);
        new WidgetPreferences(app, ids[0]).create(new WidgetConfiguration(a, WidgetQuality.LOW));
        new WidgetPreferences(app, ids[1]).create(new WidgetConfiguration(a, WidgetQuality.HIGH));
        new WidgetPreferences(app, ids[2]).create(new WidgetConfiguration(b, WidgetQuality.LOW));

        // Id 99 belongs to none of the created widgets, as for a new widget.
        WidgetConfigActivity activity = open(99);
        GridView recents = shown(activity).getView().findViewById(R.id.recent_gifs_list);
        // Two entries for three widgets: a's duplicate is dropped.
        TestHost.waitFor(() -> recents.getAdapter().getCount() == 2);
        assertTrue(shown(activity).getView().findViewById(R.id.recent_gifs_item).isShown());
        ImageView first = (ImageView) recents.getAdapter().getView(0, null, recents);
        ImageView second = (ImageView) recents.getAdapter().getView(1, null, recents);
        // The adapter's order is not fixed, so a's entry is found by width: at HIGH it keeps 200
        // px.
        ImageView ofA = previewWidth(first) == 200 ? first : second;
        // b is only shown at LOW, a at HIGH.
        assertEquals(56, previewWidth(ofA == first ? second : first));

        ofA.performClick();
        WidgetSettingsFragment settings = awaitSettings(activity);
        // The settings get the saved file itself, not a copy of it.
        assertEquals(a, settings.getArguments().getSerializable("file"));
        assertFalse(new File(app.getFilesDir(), "_temporary.gif").exists());
        for (int id : ids) {
            // Calls each provider's onDeleted as the host would when the widgets are removed.
            shadowOf(manager).getAppWidgetProviderFor(id).onDeleted(app, new int[] {id});
        }
    }

    @Test
    public void aRecentGifDecodedAsTheScreenClosesIsDropped() throws Exception {
        File a = TestHost.writeGif(new File(app.getFilesDir(), "saved-a.gif"), 20, 10, 0);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidgets(GifWidgetProviderResizable.class,
                R.layout.widget_image, 1)[0];
        new WidgetPreferences(app, id).create(new WidgetConfiguration(a, WidgetQuality.LOW));
        List<Runnable> loaders = new ArrayList<>();
        // Loader tasks queue instead of running, so one can finish just before the screen closes.
        ShadowPausedAsyncTask.overrideExecutor(loaders::add);
        ActivityController<WidgetConfigActivity> controller = openController(99);
        // One configured widget means one recent-GIF load is queued.
        TestHost.waitFor(() -> loaders.size() == 1);
        loaders.get(0).run();
        controller.pause().stop().destroy();
        // The finished load is delivered after destroy; the test passes if idling drops it without
        // error.
        TestHost.idle();
        shadowOf(manager).getAppWidgetProviderFor(id).onDeleted(app, new int[] {id});
    }
}
