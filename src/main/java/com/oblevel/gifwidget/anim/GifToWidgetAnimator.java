/*
 * Pushes animation frames to home-screen app widgets through AppWidgetManager. setAnimation builds
 * one RemoteViews per bitmap, each with a click intent to GifWidgetService, and showFrame sends
 * the chosen one to every widget id held. Widget ids live in a volatile array that addWidgetId and
 * removeWidgetId replace whole under the object's lock, so the animating thread can read it
 * without locking. New widgets and errors share a single view that starts with the loading image.
 */
package com.oblevel.gifwidget.anim;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.gif.DecodedAnimation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GifToWidgetAnimator implements Animator {

    private final Context context;
    private volatile int[] widgetIds = new int[0];

    private final AppWidgetManager appWidgetManager;
    private final RemoteViews loadingRemoteView;
    
    /**
     * Set by setAnimation and read by showFrame; both are called on the animating thread, and
     * showFrame needs it set first.
     */
    private RemoteViews[] remoteViews;
    
    public GifToWidgetAnimator(Context context) {
        super();
        this.context = context;

        this.appWidgetManager = AppWidgetManager.getInstance(context);
        loadingRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_image);
        loadingRemoteView.setImageViewResource(R.id.widget_image, R.drawable.gifwidget_loading_512);
    }

	@Override
	public void setAnimation(DecodedAnimation gif) {

        Intent launchServiceIntent = new Intent(context, GifWidgetService.class);
        launchServiceIntent.setAction(GifWidgetService.ACTION_WIDGET_CLICKED);
        PendingIntent launchServicePendingIntent = PendingIntent.getService(context, 0, launchServiceIntent, 0);
        
        // create a remote view for every frame
        final Bitmap[] frameBitmaps = gif.frameBitmaps;
		remoteViews = new RemoteViews[frameBitmaps.length];
        for (int i = 0; i < remoteViews.length; i++) {
            remoteViews[i] = new RemoteViews(context.getPackageName(), R.layout.widget_image);
            remoteViews[i].setImageViewBitmap(R.id.widget_image, frameBitmaps[i]);
            remoteViews[i].setOnClickPendingIntent(R.id.widget_image, launchServicePendingIntent);
        }
	}
    
	@Override
	public void showFrame(int frame) {
        // frame must be a valid index into remoteViews, which has one entry per decoded bitmap.
        appWidgetManager.updateAppWidget(widgetIds, remoteViews[frame]);
	}

	@Override
	public void recycle() {
		
	}

	@Override
	public synchronized void showError(Exception e) {
        // This changes the shared view, so widgets added later through addWidgetId get the error
        // image instead of the loading one.
        loadingRemoteView.setImageViewResource(R.id.widget_image, R.drawable.gifwidget_error_512);
        appWidgetManager.updateAppWidget(widgetIds, loadingRemoteView);
	}

	public synchronized void addWidgetId(int widgetId) {
        // add the widgetId
        int[] widgets = this.widgetIds;
        // Copies into a longer array, e.g. [4, 7] plus 9 gives [4, 7, 9]; an id already present is
        // added again.
        int[] newWidgets = Arrays.copyOf(widgets, widgets.length + 1);
 		newWidgets[newWidgets.length - 1] = widgetId;

        // make sure that other threads see it first, so an error shown meanwhile reaches it too
        widgetIds = newWidgets;

        // show the loading view on the new widget until the gif is ready
        appWidgetManager.updateAppWidget(widgetId, loadingRemoteView);
	}

	public synchronized boolean removeWidgetId(int appWidgetId) {
		// remove the widgetId
        int[] oldWidgetIds = this.widgetIds;

		// Going through a set also drops duplicate ids and doesn't keep their order, e.g. removing
		// 7 from [4, 7, 4] gives [4].
		Set<Integer> widgetIdsSet = new HashSet<Integer>(oldWidgetIds.length); 
        for (int widgetId : oldWidgetIds) {
			if (widgetId != appWidgetId) {
				widgetIdsSet.add(widgetId);
			}
		}

        int[] newWidgetIds = new int[widgetIdsSet.size()];
        int i = 0;
        for (int widgetId : widgetIdsSet) {
			newWidgetIds[i] = widgetId;
			i++;
		}
        
        // replace references in case other threads are using it
        this.widgetIds = newWidgetIds;
        
        // true while there are still attached widgets
        return newWidgetIds.length != 0;
	}
}
