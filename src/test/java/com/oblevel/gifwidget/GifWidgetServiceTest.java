/*
 * Robolectric tests of the widget service's life cycle. Widgets are made on the shadow
 * AppWidgetManager with saved LOW settings, a service is built, and each widget's ImageView is
 * read to see the loading or error resource or the colour of the frame shown. Decoding and
 * animation run on other threads, so every check polls through TestHost.waitFor. Threads are
 * counted by their stack traces to show that two widgets on one file add one animation thread and
 * that deleting the widgets ends it. Each test deletes its widgets at the end.
 */
package com.oblevel.gifwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GifWidgetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** The home screen binds new widgets to the provider, which asks for an update. */
    private int[] addWidgets(File file, int count) {
        int[] ids = widgets.createWidgets(GifWidgetProviderResizable.class, R.layout.widget_image, count);
        for (int id : ids) {
            // A saved configuration per widget is what lets the service load it; LOW limits
            // decoding to 40 x 40 = 1600 pixels.
            new WidgetPreferences(app, id).create(new WidgetConfiguration(file, WidgetQuality.LOW));
        }
        return ids;
    }

    private Drawable shownOn(int widgetId) {
        // The widget layout's root is its ImageView, so the view the shadow inflated is cast
        // directly.
        return ((ImageView) widgets.getViewFor(widgetId)).getDrawable();
    }

    /** 0 while an image resource is being set, which clears the drawable first. */
    private int resourceOn(int widgetId) {
        Drawable shown = shownOn(widgetId);
        // getCreatedFromResId tells which drawable resource the image came from.
        return shown == null ? 0 : shadowOf(shown).getCreatedFromResId();
    }

    private int colourOn(int widgetId) {
        Drawable shown = shownOn(widgetId);
        // Frames are one colour throughout, so pixel (1, 1) names the frame; any drawable that is
        // not a bitmap gives 0, which equals no test colour.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getPixel(1, 1) : 0;
    }

    private void awaitColours(int widgetId, int... colours) throws Exception {
        // Colours are awaited one after another, so RED, GREEN, RED shows the frames play in order
        // and wrap around.
        for (int colour : colours) {
            TestHost.waitFor(() -> colourOn(widgetId) == colour);
        }
    }

    private static int animatingThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            // Threads are recognised by the class name in their stack; each test compares with a
            // count taken first, so threads left by other tests cancel out.
            count += Arrays.toString(stack).contains("AnimatingThread") ? 1 : 0;
        }
        return count;
    }

    /** Deletes widgets as the home screen would, and hands the service what the provider sent. */
    private void delete(GifWidgetService service, int... ids) {
        new GifWidgetProviderResizable().onDeleted(app, ids);
        // Robolectric only records startService, so the last recorded intent is handed to the
        // service by hand.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
    }

    @Test
    public void widgetsShowLoadingThenEveryFrameAndPauseWhileTheScreenIsOff() throws Exception {
        // A pipe holds the decode back until the test writes the GIF into it.
        File pipe = new File(app.getFilesDir(), "saved-pipe.gif");
        // mkfifo must exist on the test machine; reading the pipe blocks until something writes
        // into it.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        int[] ids = addWidgets(pipe, 2);
        int threadsBefore = animatingThreads();

        // Creating the service starts loading both widgets; the read stays blocked on the pipe, so
        // the loading image remains.
        GifWidgetService service = Robolectric.buildService(GifWidgetService.class).create().get();
        assertEquals(R.drawable.gifwidget_loading_512, resourceOn(ids[0]));
        assertEquals(R.drawable.gifwidget_loading_512, resourceOn(ids[1]));
        // Opening the pipe for writing waits for the service's reader, and closing it gives that
        // reader end of file.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(TestHost.gif(100, 50, 0, 1));
        }
        awaitColours(ids[0], Color.RED, Color.GREEN, Color.RED);
        awaitColours(ids[1], Color.GREEN, Color.RED);
        // Two widgets on one file add a single animation thread.
        assertEquals(threadsBefore + 1, animatingThreads());
        // LOW scales 100x50 by sqrt(1600 / 5000) ≈ 0.566, and 100 times that truncates to 56.
        assertEquals(56, ((BitmapDrawable) shownOn(ids[0])).getBitmap().getWidth());
        File broken = new File(app.getFilesDir(), "saved-broken.gif");
        // Text instead of GIF data decodes to no frames, which GifDecoder reports as a format
        // error.
        java.nio.file.Files.write(broken.toPath(), "no gif".getBytes());
        int[] brokenId = addWidgets(broken, 1);
        // The configured action with the widget id makes the running service load that new widget.
        service.onStartCommand(new Intent(GifWidgetService.ACTION_WIDGET_CONFIGURED)
                .putExtra(GifWidgetService.EXTRA_WIDGET_ID, brokenId[0]), 0, 1);
        TestHost.waitFor(() -> resourceOn(brokenId[0]) == R.drawable.gifwidget_error_512);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast on the main looper; the 150 ms sleep lets a frame already
        // under way be shown.
        TestHost.idle();
        Thread.sleep(150);
        Bitmap paused = ((BitmapDrawable) shownOn(ids[0])).getBitmap();
        // 300 ms spans three 100 ms frame delays, so an unchanged bitmap shows playback stopped.
        Thread.sleep(300);
        assertSame(paused, ((BitmapDrawable) shownOn(ids[0])).getBitmap());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitColours(ids[0], Color.RED, Color.GREEN);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After the screen goes off again, an unlock alone resumes playback.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        awaitColours(ids[0], Color.RED, Color.GREEN);

        GifWidgetService.ServiceBinder binder = (GifWidgetService.ServiceBinder) service.onBind(null);
        // The binder lists the widget ids in the order they were added.
        assertArrayEquals(new int[] {ids[0], ids[1], brokenId[0]}, binder.getWidgetIds());
        WidgetConfiguration config = new WidgetConfiguration(broken, WidgetQuality.LOW);
        // Equal configurations with the same flag return the same animation even from two File
        // objects, so the cache compares by equality.
        assertSame(binder.decodeAnimation(config, true), binder.decodeAnimation(
                new WidgetConfiguration(new File(broken.getPath()), WidgetQuality.LOW), true));
        // Changing only the second argument gives a different object.
        assertNotSame(binder.decodeAnimation(config, true), binder.decodeAnimation(config, false));
        delete(service, ids[0], ids[1], brokenId[0]);
    }

    @Test
    public void removingAWidgetDropsItsSettingsItsUnusedFileAndItsAnimation() throws Exception {
        File gif = TestHost.writeGif(new File(app.getFilesDir(), "saved-a.gif"), 8, 8, 0, 1);
        int[] ids = addWidgets(gif, 2);
        int threadsBefore = animatingThreads();
        GifWidgetService service = Robolectric.buildService(GifWidgetService.class).create().get();
        // Waiting for both colours makes sure the animation runs before anything is deleted.
        awaitColours(ids[1], Color.RED, Color.GREEN);

        delete(service, ids[0]);
        // The deleted widget's settings are gone, yet the file stays because the second widget
        // still uses it, and one thread remains.
        assertThrows(PreferenceException.class, () -> new WidgetPreferences(app, ids[0]).get());
        assertTrue(gif.exists());
        assertTrue(WidgetUtils.isFileInUse(app, gif));
        assertArrayEquals(new int[] {ids[1]},
                ((GifWidgetService.ServiceBinder) service.onBind(null)).getWidgetIds());
        assertEquals(threadsBefore + 1, animatingThreads());

        delete(service, ids[1]);
        // Removing the last user deletes the file and ends the thread.
        assertFalse(gif.exists());
        assertFalse(WidgetUtils.isFileInUse(app, gif));
        assertEquals(threadsBefore, animatingThreads());
    }

    @Test
    public void bootAndUpdatesStartTheServiceWhichReloadsEveryWidget() throws Exception {
        File gif = TestHost.writeGif(new File(app.getFilesDir(), "saved-b.gif"), 8, 8, 2, 3);
        int[] ids = addWidgets(gif, 2);
        // Adding the widgets already made the provider start the service.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(GifWidgetService.class.getName(), update.getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver's start is awaited; getNextStartedService then takes that intent off
        // the queue.
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent boot = shadowOf(app).getNextStartedService();
        GifWidgetService service = Robolectric.buildService(GifWidgetService.class, boot)
                .create().startCommand(0, 1).get();
        assertArrayEquals(ids, ((GifWidgetService.ServiceBinder) service.onBind(null)).getWidgetIds());
        awaitColours(ids[1], Color.BLUE, Color.WHITE);
        delete(service, ids);
    }
}
