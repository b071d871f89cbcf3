/*
 * Opens a fixed web URL through the system chooser and shows a short toast if no app can handle
 * it.
 */
package com.oblevel.gifwidget.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.oblevel.gifwidget.R;

public final class GifWidgetUI {

    private static final String TWITTER_URL = "https://twitter.com/example_account";

    private GifWidgetUI() {}


    public static void showTwitter(Context context) {
        launchUrl(context, TWITTER_URL);
    }

    private static void launchUrl(Context context, String url) {
        Log.d("gifwidget", String.format("launching %s", url));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // The chooser has a null title and lets the user pick the app. With no matching app,
            // startActivity throws ActivityNotFoundException.
            context.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Log.e("gifwidget", "Failed to launch twitter", e);
            Toast.makeText(context, R.string.error_twitter_launch, Toast.LENGTH_SHORT).show();
        }
    }
}
