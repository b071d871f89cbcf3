/*
 * Immutable pairing of a gif file with its display quality, compared and hashed by both values.
 */
package com.oblevel.gifwidget.prefs;

import android.support.annotation.NonNull;

import java.io.File;

/**
 * Class that describes the configuration of a widget
 */
public class WidgetConfiguration {

    /**
     * The quality or size of the displayed image
     */
    @NonNull
    final public WidgetQuality quality;
    /**
     * The gif file to display
     */
    @NonNull
    final public File path;

    /**
     * These checks enforce the NonNull annotations at run time, because the annotations alone do
     * not reject a null argument.
     */
    public WidgetConfiguration(@NonNull File path, @NonNull WidgetQuality quality) {
        if (path == null) {
            throw new NullPointerException("path == null");
        }
        if (quality == null) {
            throw new NullPointerException("quality == null");
        }

        this.quality = quality;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        WidgetConfiguration that = (WidgetConfiguration) o;

        // Enum constants are singletons, so identity comparison suffices for quality.
        if (quality != that.quality)
            return false;
        return path.equals(that.path);

    }

    @Override
    public int hashCode() {
        int result = quality.hashCode();
        // Both field hashes are combined with the usual factor 31, consistent with equals.
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "WidgetConfiguration{" +
                "quality=" + quality +
                ", path=" + path +
                '}';
    }
}
