/*
 * Tests WidgetPreferences, WidgetQuality and PrefsFileUtils against Robolectric's
 * SharedPreferences and files. legacyWidget writes settings in the older layout: a per-widget
 * store naming a GIF index, and a per-GIF store with the image source and a numeric quality.
 * Reading such a widget must convert it: the GIF is copied to a file named by its SHA-1, the
 * number maps to a quality, and the current layout is written. Other tests cover unreadable
 * settings, the fixed quality ids and decode areas, and a copy whose stream fails.
 */
package com.oblevel.gifwidget.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.oblevel.gifwidget.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void legacyWidget(int widgetId, int gifIndex, String imageSource, Integer quality) {
        app.getSharedPreferences("widgetSettings_" + widgetId, Context.MODE_PRIVATE).edit()
                .putInt("selectedGif", gifIndex).commit();
        // Index 0 uses the bare name and others add their index: index 2 reads
        // gifWidgetPreferences_2.
        String gifPrefs = "gifWidgetPreferences" + (gifIndex == 0 ? "" : "_" + gifIndex);
        // A null argument leaves the key out, so tests can model incomplete settings.
        if (imageSource != null) {
            app.getSharedPreferences(gifPrefs, Context.MODE_PRIVATE).edit()
                    .putString("imageSource", imageSource).commit();
        }
        if (quality != null) {
            app.getSharedPreferences(gifPrefs, Context.MODE_PRIVATE).edit()
                    .putInt("qualityLevel", quality).commit();
        }
    }

    @Test
    public void legacySettingsBecomeASavedCopyWithTheMappedQualityInTheCurrentFormat()
            throws Exception {
        byte[] gif = TestHost.gif(4, 4, 0);
        File old = new File(app.getCacheDir(), "old.gif");
        Files.write(old.toPath(), gif);
        String source = Uri.fromFile(old).toString();
        // Quality numbers 10, 7, none and 3 must map to SOURCE, HIGH, MEDIUM and LOW, as asserted
        // below.
        legacyWidget(1, 0, source, 10);
        legacyWidget(2, 2, source, 7);
        legacyWidget(3, 3, source, null);
        legacyWidget(4, 4, source, 3);

        WidgetConfiguration first = new WidgetPreferences(app, 1).get();
        // The copy is named by the SHA-1 of its bytes, so widgets with the same GIF get the same
        // saved file name.
        assertEquals(new File(app.getFilesDir(), "saved-" + TestHost.sha1(gif) + ".gif"), first.path);
        assertArrayEquals(gif, Files.readAllBytes(first.path.toPath()));
        assertEquals(WidgetQuality.SOURCE, first.quality);
        assertEquals(WidgetQuality.HIGH, new WidgetPreferences(app, 2).get().quality);
        assertEquals(WidgetQuality.MEDIUM, new WidgetPreferences(app, 3).get().quality);
        assertEquals(WidgetQuality.LOW, new WidgetPreferences(app, 4).get().quality);
        // Conversion writes the current layout with version 1 and removes the legacy key.
        assertEquals(1, app.getSharedPreferences("gif_widget_1", Context.MODE_PRIVATE)
                .getInt("prefs_version", -1));
        assertFalse(app.getSharedPreferences("widgetSettings_1", Context.MODE_PRIVATE)
                .contains("selectedGif"));
        // With the legacy key gone, a second read still yields an equal configuration.
        assertEquals(first, new WidgetPreferences(app, 1).get());
    }

    @Test
    public void incompleteOrMissingSettingsAreAPreferenceException() {
        // A legacy widget whose GIF entry has no image source cannot be read.
        legacyWidget(1, 1, null, 5);
        assertThrows(PreferenceException.class, () -> new WidgetPreferences(app, 1).get());
        assertThrows(PreferenceException.class, () -> new WidgetPreferences(app, 2).get());
        // Current layout with an unknown quality id.
        app.getSharedPreferences("gif_widget_3", Context.MODE_PRIVATE).edit()
                .putInt("prefs_version", 1).putString("path", "/x.gif").putString("quality", "xx")
                .commit();
        assertThrows(PreferenceException.class, () -> new WidgetPreferences(app, 3).get());
    }

    @Test
    public void qualitiesKeepTheirIdsAndDecodeSizes() {
        String[] ids = {"lo", "me", "hi", "src"};
        // Both arrays are indexed by ordinal, so the enum must keep the order lo, me, hi, src;
        // decode areas are 1600, 12100 and 62500 pixels, then no limit.
        int[] areas = {40 * 40, 110 * 110, 250 * 250, Integer.MAX_VALUE};
        for (WidgetQuality quality : WidgetQuality.values()) {
            assertEquals(quality, WidgetQuality.lookup(ids[quality.ordinal()]));
            assertEquals(areas[quality.ordinal()], quality.toDecodeSettings(app).maxPixels);
        }
        assertThrows(IllegalArgumentException.class, () -> WidgetQuality.lookup("xx"));
    }

    @Test
    public void saveAndHashNamesTheCopyBySha1AndRemovesAFailedCopy() throws Exception {
        File to = new File(app.getFilesDir(), "copy.gif");
        assertEquals(TestHost.sha1("abc".getBytes()),
                PrefsFileUtils.saveAndHash(new ByteArrayInputStream("abc".getBytes()), to));
        // Supplies 5000 bytes of value 1, then fails.
        InputStream failing = new InputStream() {
            int left = 5000;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) {
                    throw new IOException("gone");
                }
                return 1;
            }
        };
        assertThrows(IOException.class, () -> PrefsFileUtils.saveAndHash(failing, to));
        // copy.gif existed from the first call, so the failed copy must also leave no file behind.
        assertFalse(to.exists());
    }
}
