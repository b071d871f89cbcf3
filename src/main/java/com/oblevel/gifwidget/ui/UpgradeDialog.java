/*
 * Shows an upgrade dialog whose positive button opens an app store page for another package, and
 * whose negative button just dismisses it.
 */
package com.oblevel.gifwidget.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.oblevel.gifwidget.R;

public class UpgradeDialog {
    public static void show(final Context context) {
        new AlertDialog.Builder(context)
                .setView(R.layout.dialog_upgrade)
                .setPositiveButton(R.string.dialog_upgrade_market_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final String proPkg = "com.oblevel.gifwidgetpro";
                                final String link = "market://details?id=" + proPkg + "&referrer=utm_source%3Dgifwidget";
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                // The context passed in may not be an activity, so the new-task
                                // flag lets startActivity launch from it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // When no installed app can handle the store link, a short
                                    // toast is shown instead of crashing.
                                    Toast.makeText(context, "Market activity not found",
                                            Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_upgrade_close_button, null)
                .show();
    }
}
