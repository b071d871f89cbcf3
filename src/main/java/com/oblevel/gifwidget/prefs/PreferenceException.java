/*
 * Checked exception that WidgetPreferences.get throws when a configuration cannot be recovered.
 */
package com.oblevel.gifwidget.prefs;

public class PreferenceException extends Exception {

    public PreferenceException(String message) {
        super(message);
    }

    public PreferenceException(Exception base) {
        super(base);
    }
}
