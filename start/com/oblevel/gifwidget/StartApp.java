/*
 * Plays the part of the device around the app under Robolectric, printing the visible text of each
 * screen. It follows the launcher entry, then adds a widget as a home screen would, using the
 * provider and configure activity named in the manifest and the provider's XML. Finally it sends
 * the boot broadcast and reports how many services were started. Robolectric only records service
 * requests, so each one is started and bound by hand. The steps share state in the shadow
 * application and must run in this order.
 */
package com.oblevel.gifwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a phone would, doing only the host's part, and prints what
 * each screen shows. Run: mvn -B -q test -Dtest=StartApp (it is not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The launcher opens the activity that the manifest marks MAIN/LAUNCHER.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show("Launcher: " + launch.getComponent().getShortClassName(), open(launch));

        // The home screen binds a new widget to the provider that the manifest declares, and
        // opens the configure activity that its appwidget-provider xml names.
        ActivityInfo provider = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0).activityInfo;
        // Takes the first receiver in this package that answers APPWIDGET_UPDATE and opens the
        // appwidget-provider XML from its manifest meta-data.
        XmlResourceParser xml = provider.loadXmlMetaData(app.getPackageManager(),
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Advances to the root element so that its attributes can be read.
        while (xml.getEventType() != XmlResourceParser.START_TAG) {
            xml.next();
        }
        // Attributes are read in the android namespace; a missing initialLayout yields 0.
        String ns = "http://schemas.android.com/apk/res/android";
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
                Class.forName(provider.name).asSubclass(AppWidgetProvider.class),
                xml.getAttributeResourceValue(ns, "initialLayout", 0));
        // Services requested while the widget was created are started and bound before the
        // configure screen looks for them.
        startServices();
        // The XML's configure attribute names the activity class for the component.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, xml.getAttributeValue(ns, "configure")))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        show("Home screen: configure widget " + widgetId, open(configure));

        // The system tells the receivers that ask for it of the boot. (Robolectric also lists the
        // configure screen's bindings as started services; they are bound already.)
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the broadcast reach its receivers before the services they requested are counted.
        idle();
        System.out.println("== Boot completed: started " + startServices() + " service(s)");
    }

    /** Starts each service that was asked for, and binds to it as Android would. */
    private int startServices() {
        // Drains the recorded start requests. Each service is created and started with a startId
        // counting up from 1, and its binder is registered so later bindService calls for that
        // component receive it.
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends android.app.Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class);
            } catch (ClassNotFoundException e) {
                // An intent naming an unknown service class cannot be started, so the run stops.
                throw new IllegalStateException(e);
            }
            android.app.Service service = Robolectric.buildService(type, intent).create()
                    .startCommand(0, ++count).get();
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                    service.onBind(intent));
        }
        return count;
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent()
                .getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Lets work posted during startup run before the screen's text is read.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        System.out.print(texts(activity.getWindow().getDecorView()));
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only shown TextViews with non-empty text are printed, each indented on its own line, and
        // children are visited depth first.
        if (view.isShown() && view instanceof TextView
                && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
