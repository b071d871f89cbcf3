/*
 * Persists one widget's configuration in a private preferences file named gif_widget_ followed by
 * the widget id, tagged with a format version. get reads the file directly when the version
 * matches. Otherwise it asks Migrations for a configuration and writes the result back with
 * create, so later reads take the direct path. When nothing can be recovered, get throws
 * PreferenceException. remove clears all entries of the file.
 */
package com.oblevel.gifwidget.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/**
 * Reads and writes the widget preferences
 */
public class WidgetPreferences {
    private static final String SHARED_PREFERENCES_BASE_NAME = "gif_widget";

    private static final String PREFERENCES_VERSION_KEY = "prefs_version";
    private static final String PATH_KEY = "path";
    private static final String QUALITY_KEY = "quality";

    private static final int CURRENT_VERSION = 1;

    final private SharedPreferences prefs;
    final private Context context;
    final private int widgetId;

    public WidgetPreferences(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
        prefs = context.getSharedPreferences(SHARED_PREFERENCES_BASE_NAME + "_" + widgetId,
                Context.MODE_PRIVATE);
    }

    /**
     * Creates the properties for the given widget
     *
     * @param pref the preferences to write
     */
    public void create(WidgetConfiguration pref) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The version tag written here is what lets get skip migration on the next read.
        prefsEditor.putInt(PREFERENCES_VERSION_KEY, CURRENT_VERSION);
        // Only the path string and the quality id are stored, and get rebuilds the File and looks
        // the id up through WidgetQuality.lookup.
        prefsEditor.putString(PATH_KEY, pref.path.getPath());
        prefsEditor.putString(QUALITY_KEY, pref.quality.id);
        prefsEditor.commit();
    }

    /**
     * Removes the preferences
     */
    public void remove() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }

    /**
     * Gets the saved preferences
     *
     * @return an object describing the configuration of the given widget
     * @throws PreferenceException in case the preferences could not be read
     */
    public WidgetConfiguration get() throws PreferenceException {
        // An absent key reads as -1, which is the value Migrations treats as the legacy layout.
        int version = prefs.getInt(PREFERENCES_VERSION_KEY, -1);
        if (version != CURRENT_VERSION) {
            Log.i("gifwidget", String.format("Migrating from version %d", version));
            WidgetConfiguration config = Migrations.migrate(version, widgetId, context);
            if (config == null) {
                throw new PreferenceException("preferences for widget do not exist");
            }
            Log.d("gifwidget", "Migration succeeded");
            create(config);
            return config;
        } else {
            // A missing path makes new File(null) throw NullPointerException, and a missing or
            // unknown quality id makes lookup throw IllegalArgumentException. The catch below
            // wraps both as PreferenceException.
            try {
                final String pathValue = prefs.getString(PATH_KEY, null);
                final String qualityValue = prefs.getString(QUALITY_KEY, null);
                return new WidgetConfiguration(new File(pathValue),
                        WidgetQuality.lookup(qualityValue));
            } catch (Exception e) {
                throw new PreferenceException(e);
            }
        }
    }
}
