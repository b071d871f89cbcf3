package com.oblevel.gifwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.WidgetPreferences;

import java.io.File;

public final class WidgetUtils
{
	private WidgetUtils()
	{
	}
	
	/**
	 * Returns true if the given file is still used by any widget
	 */
	public static boolean isFileInUse(Context context, File file)
	{
		// A widget whose preferences cannot be read counts as not using the file.
		for (int i : getAllWidgetIds(context))
		{
			WidgetPreferences prefs = new WidgetPreferences(context, i);
			try
			{
				if (file.equals(prefs.get().path))
				{
					return true;
				}
			}
			catch (PreferenceException e)
			{
				// Do not care
			}
		}
		return false;
	}

	/**
	 * Gets all widget IDs of the resizable widget provider.
	 */
	public static int[] getAllWidgetIds(Context context)
	{
		// Only ids bound to GifWidgetProviderResizable are returned. The result includes any
		// widget the system still lists for that provider.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context,
                GifWidgetProviderResizable.class);
        return appWidgetManager.getAppWidgetIds(thisWidget);
	}
}
