/*
 * Callback for a GIF picked from Giphy, identified by its Uri.
 */
package com.oblevel.gifwidget.ui.giphy;

import android.net.Uri;

public interface GiphySelectionListener {
    void giphyGifSelected(Uri uri);
}
