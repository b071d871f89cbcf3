package com.oblevel.gifwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.oblevel.gifwidget.anim.AnimatingThread;
import com.oblevel.gifwidget.anim.GifToWidgetAnimator;
import com.oblevel.gifwidget.gif.DecodedAnimation;
import com.oblevel.gifwidget.gif.GifUtils;
import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Manages animations for widgets.
 */
public class GifWidgetService extends Service
{
	public static final String ACTION_WIDGET_CLICKED = "widgetClicked";
	public static final String EXTRA_WIDGET_ID = "widgetId";
	public static final String ACTION_WIDGET_CONFIGURED = "widgetConfigured";
	public static final String ACTION_WIDGET_DELETED = "widgetDeleted";
	public static final String EXTRA_WIDGET_IDS = "widgetIds";

	/**
	 * Widget IDs currently being animated.
	 */
	private final Set<Integer> widgetIds = new TreeSet<Integer>();

	/**
	 * Guards widgetIds, runnersByConfiguration and runnersByWidgetId; addWidget, removeWidget and
	 * getWidgetIds change or read them only while holding it.
	 */
	private final Object widgetLock = new Object();

	/**
	 * One animator per distinct configuration. Widgets with equal configurations share a single
	 * thread, so WidgetConfiguration's equals and hashCode decide the sharing.
	 */
	private final Map<WidgetConfiguration, RunningWidgetAnimator> runnersByConfiguration =
			new HashMap<WidgetConfiguration, RunningWidgetAnimator>();
	/**
	 * Reverse index from widget id to its shared runner, used by removeWidget.
	 */
	private final HashMap<Integer, RunningWidgetAnimator> runnersByWidgetId =
			new HashMap<Integer, RunningWidgetAnimator>();
	/**
	 * The GC may clear these SoftReferences under memory pressure, dropping the Future and the
	 * decoded animation it holds. Access is guarded by the map's own monitor, not widgetLock.
	 */
	private final Map<WidgetConfiguration, SoftReference<Future<DecodedAnimation>>> decodedGifs =
			new HashMap<WidgetConfiguration, SoftReference<Future<DecodedAnimation>>>();

	/**
	 * Single thread, so decodes run one at a time in the order they were queued.
	 */
	private final ExecutorService gifLoadingExecutor = Executors.newSingleThreadExecutor();

	/**
	 * The screen on/screen off receiver, unregistered in onDestroy.
	 */
	private BroadcastReceiver screenReceiver;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Create any missing entries for existing widgets.
		AppWidgetManager appWidgetManager =
				AppWidgetManager.getInstance(getApplicationContext());
		ComponentName componentName =
				new ComponentName(
						getApplicationContext(),
						GifWidgetProviderResizable.class);
		// The service holds no state of its own across restarts, so every existing widget is
		// reloaded from its preferences here.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
		for (int widgetId : widgetIds)
		{
			loadWidget(widgetId);
		}

		// Register the screen on/screen off receiver.
		registerBroadcastReceivers();
	}

	/**
	 * Screen on and off broadcasts reach only receivers registered at runtime, so this is done in
	 * code.
	 */
	private void registerBroadcastReceivers()
	{
		// Receiver to pause animations while the screen is off and resume them afterwards.
		new BroadcastReceiver()
		{
			public void register(Context context)
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_USER_PRESENT);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_SCREEN_ON);
				context.registerReceiver(this, filter);
				screenReceiver = this;
			}

			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null)
				{
					if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
					{
						// Resume happens on both unlock and screen on, so animation restarts as
						// soon as the screen lights.
						resume();
					}
					else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
					{
						pause();
					}
					else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
					{
						resume();
					}
				}
			}
		}.register(getApplicationContext());
	}

	private void resume()
	{
		for (RunningWidgetAnimator runner : runnersByConfiguration.values())
		{
			runner.animatorRunner.resume();
		}
	}

	private void pause()
	{
		for (RunningWidgetAnimator runner : runnersByConfiguration.values())
		{
			runner.animatorRunner.pause();
		}
	}

	/**
	 * Undoes onCreate, so a service created again in the same process does not animate twice.
	 */
	@Override
	public void onDestroy()
	{
		getApplicationContext().unregisterReceiver(screenReceiver);
		synchronized (widgetLock)
		{
			for (RunningWidgetAnimator runner : runnersByConfiguration.values())
			{
				runner.animatorRunner.finish();
			}
		}
		gifLoadingExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With START_STICKY the system may restart the service with a null intent. In that case
		// onCreate has already reloaded every widget.
		if (intent != null && intent.getAction() != null)
		{
			String action = intent.getAction();
			if (action.equals(ACTION_WIDGET_DELETED))
			{
				int[] widgetIds =
						intent.getExtras().getIntArray(EXTRA_WIDGET_IDS);
				Log.d("gifwidget", "remove widgets (service) " + Arrays.toString(widgetIds));
				for (int widgetId : widgetIds)
				{
					removeWidget(widgetId);
				}
			}
			else if (action.equals(ACTION_WIDGET_CONFIGURED))
			{
				int widgetId =
						intent.getExtras().getInt(EXTRA_WIDGET_ID);
				loadWidget(widgetId);
			}
		}
		return START_STICKY;
	}

	/**
	 * Loads the current widget configuration from SharedPrefs, then adds it to the service.
	 */
	private void loadWidget(int widgetId)
	{
		Log.v("gifwidget", String.format("Loading widget %d", widgetId));
		WidgetPreferences prefs =
				new WidgetPreferences(getApplicationContext(), widgetId);
		WidgetConfiguration config;
		try
		{
			config = prefs.get();
		}
		catch (PreferenceException e)
		{
			Log.w("gifwidget", String.format("Error loading widget %d", widgetId), e);
			// A widget whose preferences cannot be read is skipped until a later
			// ACTION_WIDGET_CONFIGURED reloads it.
			return;
		}
		addWidget(widgetId, config);
	}

	private void addWidget(int widgetId, WidgetConfiguration config)
	{
		synchronized (widgetLock)
		{
			widgetIds.add(widgetId);
			RunningWidgetAnimator runner =
					runnersByConfiguration.get(config);
			if (runner == null)
			{
				Log.d("gifwdiget", "Creating a new animator for " + config);
				// Create a new animator, because we don't have one running.
				GifToWidgetAnimator widgetAnimator =
						new GifToWidgetAnimator(getApplicationContext());
				AnimatingThread animatorRunner = new AnimatingThread(
						widgetAnimator,
						decodeAnimation(config, true));
				runner = new RunningWidgetAnimator(animatorRunner, widgetAnimator, config);
				runnersByConfiguration.put(config, runner);
			}
			runnersByWidgetId.put(widgetId, runner);
			runner.animator.addWidgetId(widgetId);
		}
	}

	private void removeWidget(int widgetId)
	{
		synchronized (widgetLock)
		{
			widgetIds.remove(widgetId);
			RunningWidgetAnimator runner = runnersByWidgetId.remove(widgetId);
			if (runner != null)
			{
				if (!runner.animator.removeWidgetId(widgetId))
				{
					// If the animator is empty
					RunningWidgetAnimator removedRunner =
							runnersByConfiguration.remove(runner.configuration);
					// Finishing the thread and removing the map entry let a later widget with this
					// configuration get a fresh animator.
					removedRunner.animatorRunner.finish();
				}
			}
		}
	}

	/**
	 * Decodes the animation referenced in the widget configuration, or pulls it from the cache.
	 * 
	 * @param config
	 *            the configuration to decode
	 */
	private Future<DecodedAnimation> decodeAnimation(
			final WidgetConfiguration config,
			boolean allowLoadFromCache)
	{
		Log.d("gifwidget", "decode requested: " + config);
		Future<DecodedAnimation> future;

		if (!allowLoadFromCache)
		{
			// A decode that bypasses the cache is not stored, so any cached entry stays as it was.
			future = queueDecodeAnimation(config);
		}
		else
		{
			synchronized (decodedGifs)
			{
				SoftReference<Future<DecodedAnimation>> cachedRef =
						decodedGifs.get(config);
				if (cachedRef != null)
				{
					Log.d("gifwidget", "config is already cached");
					// The referent may already have been cleared by the GC.
					future = cachedRef.get();

					// if there's no entry anymore, we'll have to go get one.
					if (future != null)
					{
						return future;
					}
					else
					{
						// this config is in the cache, but it's been blown out.
						decodedGifs.remove(config);
					}
				}
				else
				{
					Log.d("gifwidget", "config is not cached");
				}

				future = queueDecodeAnimation(config);
				// The Future is cached before decoding finishes, so repeated requests for one
				// configuration share a single decode.
				decodedGifs.put(config, new SoftReference<Future<DecodedAnimation>>(future));
			}
		}
		return future;
	}

	private Future<DecodedAnimation> queueDecodeAnimation(final WidgetConfiguration config)
	{
		// Any exception from GifUtils.decodeAnimation is captured by the FutureTask and rethrown
		// from get() as an ExecutionException.
		FutureTask<DecodedAnimation> future = new FutureTask<DecodedAnimation>(new Callable<DecodedAnimation>()
		{
			@Override
			public DecodedAnimation call() throws Exception
			{
				Log.d("gifwidget", "service is decoding animation " + config);
				DecodedAnimation anim = GifUtils.decodeAnimation(config, getApplicationContext());
				Log.d("gifwidget", "service finished decoding animation " + config);
				return anim;
			}
		});
		gifLoadingExecutor.execute(future);
		return future;
	}

	/**
	 * Returns the IDs of widgets being animated.
	 * 
	 * @return IDs of active widgets
	 */
	private int[] getWidgetIds()
	{
		synchronized (widgetLock)
		{
			// A copy taken under the lock, so callers never see the live set.
			int[] ret = new int[widgetIds.size()];
			int c = 0;
			for (int id : widgetIds)
			{
				ret[c++] = id;
			}
			return ret;
		}
	}

	/**
	 * Keeps the configuration so removeWidget can find and remove the runnersByConfiguration
	 * entry.
	 */
	private class RunningWidgetAnimator
	{
		final AnimatingThread animatorRunner;

		final GifToWidgetAnimator animator;

		final WidgetConfiguration configuration;

		private RunningWidgetAnimator(AnimatingThread animatorRunner, GifToWidgetAnimator animator,
				WidgetConfiguration configuration)
		{
			super();
			this.animatorRunner = animatorRunner;
			this.animator = animator;
			this.configuration = configuration;
		}
	}

	/**
	 * Exposes decoding and the active ids to clients that bind to the service.
	 */
	public class ServiceBinder extends Binder
	{
		/**
		 * Decodes and returns the result of the decoded GIF referenced by the passed-in
		 * {@link WidgetConfiguration}.
		 * 
		 * {@link SoftReference}s are used, so it will only return the cached GIF as long as the GC
		 * feels like. Beware of memory issues.
		 * 
		 * @param configuration
		 *            the configuration to decode
		 * @param allowLoadFromCache
		 *            if true, will load from an internal cache if the same configuration was
		 *            recently opened.
		 * @return a {@link Future} for the decoded GIF.
		 */
		public Future<DecodedAnimation> decodeAnimation(WidgetConfiguration configuration,
				boolean allowLoadFromCache)
		{
			return GifWidgetService.this.decodeAnimation(configuration, allowLoadFromCache);
		}

		/**
		 * Returns IDs of all active widgets.
		 * 
		 * @return active widget IDs.
		 */
		public int[] getWidgetIds()
		{
			return GifWidgetService.this.getWidgetIds();
		}
	}
}
