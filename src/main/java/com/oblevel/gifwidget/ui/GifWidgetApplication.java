/*
 * Holds a set of files as an application-wide value that can be taken once and expires an hour
 * after it was set.
 */
package com.oblevel.gifwidget.ui;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.util.Set;

public class GifWidgetApplication extends Application {

    private static final long SNAPSHOT_TIMEOUT_NANOSECONDS = 60 * 60 * 1000000000l; // 60 minutes

    private Set<File> downloadsSnapshot;
    private long snapshotTime;

    public Set<File> getAndClearDownloadsSnapshot() {
        Log.v("gifwidget", "Downloads snapshot requested");
        // System.nanoTime is monotonic, so the age stays correct if the wall clock changes; a
        // snapshot set 61 minutes ago is discarded.
        if (System.nanoTime() - snapshotTime > SNAPSHOT_TIMEOUT_NANOSECONDS) {
            Log.v("gifwidget", "Downloads snapshot has expired");
            downloadsSnapshot = null;
        }

        Set<File> result = downloadsSnapshot;
        // Taking the value also clears it, so a second call returns null.
        downloadsSnapshot = null;
        return result;
    }

    public void setDownloadsSnapshot(Set<File> downloadsSnapshot) {
        Log.v("gifwidget", "Downloads snapshot was set");
        this.snapshotTime = System.nanoTime();
        this.downloadsSnapshot = downloadsSnapshot;
    }
}
