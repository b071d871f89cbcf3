/*
 * Reacts to widget lifecycle events for the resizable GIF widget by handing work to
 * GifWidgetService. An update only starts the service, which reloads every widget itself. A
 * deletion first drops each removed widget's stored settings and any GIF files no other widget
 * still points to. It then sends the service the deleted IDs so their animations stop.
 */
package com.oblevel.gifwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.WidgetPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GifWidgetProviderResizable extends AppWidgetProvider
{
	@Override
	public void onEnabled(Context context)
	{
		Log.d("gifwidget", "onEnabled");
	}

	@Override
	public void onDisabled(Context context)
	{
		Log.d("gifwidget", "onDisabled");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
		Log.d("gifwidget", "onUpdate " + Arrays.toString(appWidgetIds));
		// Just start the service when it updates, it handles everything itself.
		context.startService(new Intent(context, GifWidgetService.class));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		Log.d("gifwidget", "onDeleted " + Arrays.toString(appWidgetIds));
		cleanupConfigurations(context, appWidgetIds);
		stopAnimations(context, appWidgetIds);
	}

	/**
	 * Deletes a file only if no surviving widget uses it. For example, if widgets 3 and 5 share a
	 * file and 3 is deleted, the file is added from 3, then taken out again when widget 5 is
	 * checked.
	 */
	private void cleanupConfigurations(Context context, int[] appWidgetIds)
	{
		Log.d("gifwidget",
				String.format("Cleaning up ids: %s",
						Arrays.toString(appWidgetIds)));
		Set<File> filesToDelete = new HashSet<File>();
		Set<Integer> currentIds = new HashSet<Integer>();
		int[] existingIds = WidgetUtils.getAllWidgetIds(context);
		Log.d("gifwidget", String.format("Current ids: %s",
				Arrays.toString(existingIds)));
		for (int id : existingIds)
		{
			currentIds.add(id);
		}
		// Collect files referenced by the deleted widgets...
		for (int id : appWidgetIds)
		{
			WidgetPreferences widgetPrefs =
					new WidgetPreferences(context, id);
			// If the settings can't be read, no file is queued, but the settings are still removed
			// below.
			try
			{
				filesToDelete.add(widgetPrefs.get().path);
			}
			catch (PreferenceException e)
			{
				Log.w("gifwidget", "Failed to read widget preferences", e);
			}
			widgetPrefs.remove();
			// The host may still list a deleted ID, so it is dropped here so that widget's own
			// file does not keep itself alive.
			currentIds.remove(id);
		}
		// Remove files referenced by remaining widgets...
		for (int id : currentIds)
		{
			WidgetPreferences widgetPrefs =
					new WidgetPreferences(context, id);
			try
			{
				File path = widgetPrefs.get().path;
				Log.d("gifwidget",
						String.format("Widget %d is still using file %s", id,
								path));
				// Matching uses File.equals, so the same file written with a different path string
				// counts as a different file.
				filesToDelete.remove(path);
			}
			catch (PreferenceException e)
			{
				Log.w("gifwidget", "Failed to read widget preferences", e);
			}
		}
		// And delete whatever's left!
		for (File file : filesToDelete)
		{
			if (file.delete())
			{
				Log.d("gifwidget", String.format("Deleted file %s", file));
			}
			else
			{
				// A failed delete is only logged and never retried.
				Log.w("gifwidget",
						String.format("Failed to delete unused file %s.", file));
			}
		}
	}

	/**
	 * Stops animations for the given widgets.
	 */
	private void stopAnimations(Context context, int[] widgetIds)
	{
		// The service removes these IDs from their animators and stops an animator once no widget
		// uses it.
		Intent intent = makeIntent(context, GifWidgetService.ACTION_WIDGET_DELETED);
		intent.putExtra(GifWidgetService.EXTRA_WIDGET_IDS, widgetIds);
		context.startService(intent);
	}

	private Intent makeIntent(Context context, String action)
	{
		Intent intent =
				new Intent(context, GifWidgetService.class);
		intent.setAction(action);
		return intent;
	}
}
