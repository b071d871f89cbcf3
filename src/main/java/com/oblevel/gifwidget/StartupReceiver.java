package com.oblevel.gifwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service, whose onCreate reloads all existing widgets.
 */
public class StartupReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Start the widget service and leave it running.
		Intent i = new Intent(context, GifWidgetService.class);
		context.startService(i);
	}

}
