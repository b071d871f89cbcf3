/*
 * Converts a widget's configuration from an older stored layout into a WidgetConfiguration.
 * migrate dispatches on the stored version number, and only -1, the layout with no version key,
 * has a handler: Legacy. Any other value yields null. Legacy reads a per-widget preferences file
 * that points by index to a shared gif preferences file, and it deletes the per-widget file. It
 * then copies the referenced image into app storage under a content-hash name and maps the old
 * numeric quality onto WidgetQuality. Every failure is logged and reported as null rather than
 * thrown.
 */
package com.oblevel.gifwidget.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Handles the migrations from an older version.
 */
public final class Migrations {

    private Migrations() {}

    @Nullable
    public static WidgetConfiguration migrate(int version, int widgetId, Context context) {
        // WidgetPreferences passes -1 when its version key is absent. Any version without a case
        // here falls through to null.
        switch (version) {
            case -1:
                return new Legacy(context).migrate(widgetId);
            default:
                return null;
        }
    }


    /**
     * Handles the migration from version -1, the original version
     */
    private static final class Legacy {

        private static final String GIF_SHARED_PREFERENCES_BASE_NAME = "gifWidgetPreferences";
        private static final String WIDGET_SHARED_PREFERENCES_BASE_NAME = "widgetSettings_";

        private static final int SELECTED_GIF_INDEX_INVALID = -1;

        private static final String WIDGET_EXISTS_KEY = "widgetExists";
        private static final String QUALITY_KEY = "qualityLevel";
        private static final String IMAGE_SOURCE_PATH_KEY = "imageSource";
        private static final String SELECTED_GIF_INDEX_KEY = "selectedGif";
        private static final String DELAY_MODIFIER_KEY = "delayModifier";

        private static final int QUALITY_DEFAULT = 4;
        private static final boolean WIDGET_EXISTS_DEFAULT = false;
        private static final String IMAGE_SOURCE_PATH_DEFAULT = null;
        private static final float DELAY_MODIFIER_DEFAULT = 1f;
        private static final int SELECTED_GIF_INDEX_DEFAULT = -1;


        final private Context context;

        private Legacy(Context context) {
            this.context = context;
        }

        @Nullable
        public WidgetConfiguration migrate(int widgetId) {

            // widget settings hold the pointer to a gif SharedPreferences file
            final String widgetPrefsName = WIDGET_SHARED_PREFERENCES_BASE_NAME + widgetId;
            // For widget 12 the file read is widgetSettings_12, and getSharedPreferences hands
            // back an empty instance if no such file exists.
            SharedPreferences widgetPrefs = context.getSharedPreferences(widgetPrefsName,
                    Context.MODE_PRIVATE);


            // Testing for the key first tells a widget with no legacy entry apart from one that
            // has a stored index.
            if (! widgetPrefs.contains(SELECTED_GIF_INDEX_KEY)) {
                // old widgets start at 0 or above
                Log.d("gifwidget", "Could not read legacy configuration");
                return null;
            }

            int selectedGifIndex = widgetPrefs.getInt(SELECTED_GIF_INDEX_KEY,
                    SELECTED_GIF_INDEX_INVALID);

            Log.d("gifwidget", String.format("Old configuration index is %d", selectedGifIndex));

            // delete widget file
            widgetPrefs.edit().clear().commit();
            // Clearing and committing first empties the cached instance held for this name, and
            // deleting the XML file then removes it from disk.
            deleteSharedPrefsFile(widgetPrefsName);

            // Index 3 maps to gifWidgetPreferences_3, while index 0 maps to the bare base name
            // gifWidgetPreferences.
            final String gifPrefsName = GIF_SHARED_PREFERENCES_BASE_NAME +
                    // index 0 doesn't have suffix
                    (selectedGifIndex == 0 ? "" : "_" + selectedGifIndex);
            SharedPreferences gifPrefs = context.getSharedPreferences(gifPrefsName,
                    Context.MODE_PRIVATE);


            if (! gifPrefs.contains(IMAGE_SOURCE_PATH_KEY)) {
                // there is no image to restore
                Log.d("gifwidget", "Image source path property does not exist");
                return null;
            }

            String imageSource = gifPrefs.getString(IMAGE_SOURCE_PATH_KEY,
                    IMAGE_SOURCE_PATH_DEFAULT);
            // A missing quality falls back to 4, which convertQuality maps to MEDIUM.
            int quality = gifPrefs.getInt(QUALITY_KEY, QUALITY_DEFAULT);

            if (imageSource == null) {
                Log.d("gifwidget", "Could not read image source path");
                return null;
            }

            // The stored string is parsed as a Uri so the copy can be read through the content
            // resolver.
            Uri imageSourceUri = Uri.parse(imageSource);
            File file = convertFile(imageSourceUri);
            if (file == null) {
                Log.d("gifwidget", "File could not be migrated");
                return null;
            }

            return new WidgetConfiguration(file, convertQuality(quality));
        }

        /**
         * Deletes the SharedPreferences file with the given name
         *
         * @param name file name without trailing .xml
         */
        private void deleteSharedPrefsFile(String name) {
            // SharedPreferences files live as name.xml in the shared_prefs directory beside the
            // app's files directory, so the path is built from the parent of getFilesDir.
            File sharedPrefsDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
            File file = new File(sharedPrefsDir, name + ".xml");
            if (file.exists()) {
                file.delete();
            }
        }

        /**
         * Copies the file from the given {@code old} Uri to a new local file and returns it.
         *
         * @param old the gif file
         * @return a File within the local longterm storage with the gif data
         */
        private File convertFile(Uri old) {

            File dir = context.getFilesDir();
            File tempFile = new File(dir, "migrate.gif");
            if (tempFile.exists()) {
                tempFile.delete();
            }

            final String hash;
            try {
                // saveAndHash writes the content to the temporary file and returns a hex SHA-1, or
                // a random UUID when SHA-1 is unavailable. An unreadable Uri surfaces here as an
                // IOException.
                hash = PrefsFileUtils.saveAndHash(context, old, tempFile);
            } catch (IOException e) {
                Log.d("gifwidget", "failed to copy file", e);
                tempFile.delete();
                return null;
            }

            // Naming the permanent file after the hash gives identical image content the same file
            // name.
            File file = new File(dir, String.format(
                    PrefsFileUtils.PERMANENT_FILE_NAME_TEMPLATE, hash));

            // renameTo reports failure by returning false rather than throwing, so the temporary
            // file is removed and null is returned here.
            if (! tempFile.renameTo(file)) {
                Log.d("gifwidget", "failed to rename file");
                tempFile.delete();
                return null;
            }
            return file;
        }

        private WidgetQuality convertQuality(int old) {
            // A legacy value of 10 or more gives SOURCE, 7 to 9 gives HIGH and 4 to 6 gives
            // MEDIUM. Anything lower, negatives included, gives LOW.
            if (old > 9) {
                return WidgetQuality.SOURCE;
            } else if (old > 6) {
                return WidgetQuality.HIGH;
            } else if (old > 3) {
                return WidgetQuality.MEDIUM;
            } else {
                return WidgetQuality.LOW;
            }
        }
    }
}
