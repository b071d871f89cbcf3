/*
 * Shows the app's main screen with a collapsing toolbar and buttons to upgrade, send mail, open a
 * fixed web page, rate the app and read attributions. onCreate wires each button to its action.
 * The upgrade button appears only in builds whose flavor is not "pro".
 */
package com.oblevel.gifwidget.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblevel.gifwidget.BuildConfig;
import com.oblevel.gifwidget.R;

public class MainActivity extends AppCompatActivity {

    private final static String EMAIL_TO = "Example Dev <contact@mail.example>";
    private final static String EMAIL_SUBJECT = "GifWidget";
    /**
     * Recipient and subject are URI-encoded so that spaces and angle brackets survive inside the
     * mailto URI.
     */
    private final static String CONTACT_URI = "mailto:" + Uri.encode(EMAIL_TO) +
            "?subject=" + Uri.encode(EMAIL_SUBJECT);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        CollapsingToolbarLayout toolBarLayout =
                findViewById(R.id.toolbar_layout);
        toolBarLayout.setTitle(getTitle());

        if (! BuildConfig.FLAVOR.equals("pro")) {

            findViewById(R.id.main_upgrade).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpgradeDialog.show(MainActivity.this);
                }
            });
        } else {
            findViewById(R.id.main_upgrade).setVisibility(View.GONE);
        }

        findViewById(R.id.main_contact_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
                // addresses.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(CONTACT_URI));
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
        });

        findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followOnTwitter();
            }
        });

        findViewById(R.id.main_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market URI is built from this app's own package name, so it points at this
                // app's listing.
                final String marketUri = "market://details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketUri));
                // The intent is started from the application context, which is not an activity, so
                // it needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getApplicationContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no store app installed, a toast reports the failure instead of letting
                    // the activity crash.
                    Toast.makeText(getApplicationContext(),
                            "Market activity not found", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.main_attributions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attribution text sits in a ScrollView so that long content can scroll inside
                // the dialog.
                ScrollView scrollView = new ScrollView(MainActivity.this);
                scrollView.setPadding(16, 16, 16, 16);
                TextView textView = new TextView(MainActivity.this);
                textView.setText(R.string.main_attributions_content);
                scrollView.addView(textView);
                // A null listener on the positive button makes that button just dismiss the
                // dialog.
                new AlertDialog.Builder(MainActivity.this)
                        .setView(scrollView)
                        .setPositiveButton(R.string.closeButtonLabel, null)
                        .show();
            }
        });
    }


    private void followOnTwitter() {
        // GifWidgetUI shows a toast itself when no app can open the page.
        GifWidgetUI.showTwitter(this);
    }
}
