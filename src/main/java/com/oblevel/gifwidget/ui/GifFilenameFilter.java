/*
 * Accepts file names ending in .gif or .gif-c200, ignoring case.
 */
package com.oblevel.gifwidget.ui;

import java.io.File;
import java.io.FilenameFilter;

public class GifFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        if (filename == null) {
            return false;
        }

        int len = filename.length();
        // The length tests require at least one character before the suffix, so a name that is
        // only ".gif" is rejected.
        return (len > 4 && ".gif".equalsIgnoreCase(filename.substring(len - 4))) ||
                (len > 9 && ".gif-c200".equalsIgnoreCase(filename.substring(len - 9)));
    }
}
