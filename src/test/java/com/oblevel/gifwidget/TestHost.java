package com.oblevel.gifwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Does the host's part for the tests: binding the service, running the main looper, reading what
 * a screen shows.
 */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Hands every bindService the binder of a new GifWidgetService, as Android would.
     */
    public static GifWidgetService supplyServiceBinder() {
        GifWidgetService service = Robolectric.buildService(GifWidgetService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GifWidgetService.class),
                service.onBind(null));
        return service;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * The visible texts below the view, one a line.
     */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
