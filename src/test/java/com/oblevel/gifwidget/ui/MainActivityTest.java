/*
 * Checks the launcher's entry screen under Robolectric. The launch intent is resolved the way a
 * home screen would, then each button is clicked, and the intent it started, the dialog it showed
 * or the toast it raised is read back from the shadow application. Each test first takes the path
 * where the target app exists. It then turns on activity checking so that started intents must
 * resolve, which sends the same clicks down their failure branch.
 */
package com.oblevel.gifwidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensMainActivityWhoseButtonsDoWhatTheySay() throws Exception {
        // Resolves the activity from the manifest's MAIN/LAUNCHER entry instead of naming
        // MainActivity, so the cast also checks that MainActivity is what the launcher opens.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.main_upgrade).getVisibility());

        activity.findViewById(R.id.main_contact_mail).performClick();
        // getNextStartedActivity pops from the recorded queue, so each click's intent is read once
        // and in the order of the clicks.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The chooser carries the real SENDTO intent in EXTRA_INTENT; that inner intent is the one
        // with the mailto data.
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto", sendTo.getData().getScheme());

        activity.findViewById(R.id.twitter).performClick();
        Intent twitter = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, twitter.getAction());
        assertEquals(Intent.ACTION_VIEW,
                ((Intent) twitter.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        activity.findViewById(R.id.main_rate).performClick();
        // The rate button points at the store's details page for this app's own package id.
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.main_attributions).performClick();
        // The attributions dialog is checked by finding a library name anywhere among the texts of
        // its window.
        assertTrue(TestHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Gson"));

        // Nothing on this device opens Twitter or a store.
        shadowOf(app).checkActivities(true);
        // With checking on, startActivity throws for an intent no activity answers, so each click
        // must fall back to a toast: a string resource for Twitter, a literal message for the
        // store.
        activity.findViewById(R.id.twitter).performClick();
        assertEquals(app.getString(R.string.error_twitter_launch), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.main_rate).performClick();
        assertEquals("Market activity not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeDialogAsksTheStoreForThePro() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpgradeDialog.show(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestHost.texts(dialog.getWindow().getDecorView())
                .contains(app.getString(R.string.dialog_upgrade_text)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the button click run before the started activity is read.
        TestHost.idle();
        // Only the prefix is fixed: the pro package id, followed after '&' by further query
        // parameters.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.oblevel.gifwidgetpro&"));

        shadowOf(app).checkActivities(true);
        // Shows the dialog again with checking on, so the store launch fails and the toast must
        // report it.
        UpgradeDialog.show(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        TestHost.idle();
        assertEquals("Market activity not found", ShadowToast.getTextOfLatestToast());
    }
}
