/*
 * Shows the ways to pick a GIF source, plus a grid of animated previews of the GIFs that existing
 * widgets already use. Creating the fragment binds to the widget service. When the connection
 * arrives, it reads each widget's stored configuration and keeps one per file. A background task
 * then decodes each kept file through the service and streams the results into the adapter. The
 * recents header and divider stay hidden until the first preview arrives. Taps are forwarded to
 * the host, which must implement the listener interface.
 */
package com.oblevel.gifwidget.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.gif.DecodedAnimation;
import com.oblevel.gifwidget.gif.GifUtils;
import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class SourceSelectionFragment extends Fragment {
    private GifSourceSelectionListener listener;

    private GifWidgetService.ServiceBinder service;

    /**
     * Side length in pixels of each square preview cell in the recents grid.
     */
    private int previewSize;

    private RecentsAdapter recentsAdapter;
    private View recentGifsItem;
    private View recentGifsDivider;
    /**
     * Non-null only while a decode run is in progress, so onDestroy knows whether there is
     * anything to cancel.
     */
    private AsyncTask<WidgetConfiguration, RecentGif, Void> recentLoader;
    /**
     * Set once the first preview has been added, so the header is made visible only once per load.
     */
    private boolean recentsFound;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 128dp to pixels and halves it, giving 64dp; on a density of 2.0 that is 256px /
        // 2 = 128px.
        previewSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128,
                getContext().getResources().getDisplayMetrics()) / 2);
        recentsAdapter = new RecentsAdapter(getContext());

        // Loading the recents needs the service, so it starts from onServiceConnected rather than
        // here.
        final Intent serviceIntent = new Intent(getActivity(), GifWidgetService.class);
        getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (recentLoader != null) {
            // Passing true interrupts the blocking decode in doInBackground, which then leaves its
            // loop.
            recentLoader.cancel(true);
        }
        recentsAdapter = null;
        getActivity().unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement
        // GifSourceSelectionListener.
        listener = (GifSourceSelectionListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gif_source_selection, container, false);

        final GridView recentGifsView = view.findViewById(R.id.recent_gifs_list);
        recentGifsView.setAdapter(recentsAdapter);
        recentGifsItem = view.findViewById(R.id.recent_gifs_item);
        recentGifsDivider = view.findViewById(R.id.recents_divider);
        // Previews may have arrived while no view existed, so the header's visibility follows what
        // the adapter already holds.
        int visibility = recentsAdapter.isEmpty() ? View.GONE : View.VISIBLE;
        recentGifsItem.setVisibility(visibility);
        recentGifsDivider.setVisibility(visibility);

        view.findViewById(R.id.file_search_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sourceSelected(GifSource.FILE);
            }
        });
        view.findViewById(R.id.giphy_search_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sourceSelected(GifSource.GIPHY);
            }
        });
        view.findViewById(R.id.other_gifs_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sourceSelected(GifSource.PICKER);
            }
        });
        view.findViewById(R.id.image_search_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sourceSelected(GifSource.IMAGE_SEARCH);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so addRecentGif does not touch views from a destroyed layout; it checks
        // getView() before using them.
        recentGifsItem = null;
        recentGifsDivider = null;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("gifwidget", "Connected to service");
            service = (GifWidgetService.ServiceBinder)iBinder;
            loadExistingWidgets();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    /**
     * Must run only after the service is connected, because it reads service directly both here
     * and on the worker thread.
     */
    private void loadExistingWidgets() {
        final int[] widgetIds = service.getWidgetIds();
        final Map<File, WidgetConfiguration> sources = new HashMap<>();
        final Set<File> gifFiles = new HashSet<>();
        for (int widgetId : widgetIds) {
            // A widget whose preferences cannot be read is logged and skipped, so it never appears
            // in the recents.
            final WidgetPreferences prefs = new WidgetPreferences(getContext(), widgetId);
            final WidgetConfiguration config;
            try {
                config = prefs.get();
            } catch (PreferenceException e) {
                e.printStackTrace();
                continue;
            }
            // Keep only the highest-quality configuration for each file
            if (sources.containsKey(config.path)) {
                final WidgetConfiguration previousConfig = sources.get(config.path);
                // Replaces the stored entry only when the quality is strictly higher; if two
                // widgets share a file with equal quality, the first one read is kept.
                if (config.quality.compareTo(previousConfig.quality) > 0) {
                    sources.put(config.path, config);
                }
            } else {
                sources.put(config.path, config);
                gifFiles.add(config.path);
            }
        }
        recentsFound = false;
        recentLoader = new AsyncTask<WidgetConfiguration, RecentGif, Void>() {
            @Override
            protected Void doInBackground(WidgetConfiguration... widgetConfigurations) {
                for (WidgetConfiguration config : widgetConfigurations) {
                    try {
                        // Blocks the worker thread until this one file is decoded, so previews are
                        // published one at a time, in the order the map yields them.
                        final DecodedAnimation anim = service.decodeAnimation(config, true).get();
                        if (anim != null) {
                            publishProgress(new RecentGif(config, anim));
                        } else {
                            Log.e("gifwidget", "Failed to decode recent gif (got null animation)");
                        }
                    } catch (InterruptedException e) {
                        Log.d("gifwidget", "Interrupted", e);
                        // An interrupt, such as the one from cancel(true), stops the loop, so no
                        // further files are decoded.
                        break;
                    } catch (ExecutionException e) {
                        // A failed decode is logged with its underlying cause, and the loop moves
                        // on to the next file.
                        Log.e("gifwidget", "Failed to decode recent gif", e.getCause());
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(RecentGif... recentGifs) {
                // An update queued before onDestroy cancelled the task finds no adapter.
                if (isCancelled()) {
                    return;
                }
                for (RecentGif recentGif : recentGifs) {
                    addRecentGif(recentGif);
                }
            }

            @Override
            protected void onCancelled() {
                // Both completion paths clear the field so that onDestroy does not cancel a task
                // that has already finished.
                recentLoader = null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                recentLoader = null;
            }
        };
        recentLoader.execute(sources.values().toArray(new WidgetConfiguration[0]));
    }

    private void addRecentGif(RecentGif recentGif) {
        if (!recentsFound) {
            recentsFound = true;
            if (getView() != null) {
                // When no view exists, only the flag changes; onCreateView then derives visibility
                // from the adapter instead.
                recentGifsDivider.setVisibility(View.VISIBLE);
                recentGifsItem.setVisibility(View.VISIBLE);
            }
        }
        recentsAdapter.add(recentGif);
    }

    /**
     * Builds every cell itself in getView, which is why no layout resource is passed to the
     * ArrayAdapter constructor.
     */
    private class RecentsAdapter extends ArrayAdapter<RecentGif> {
        public RecentsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused only if its tag holds this position; otherwise a new view
            // and a new running drawable are built for the item.
            if (convertView == null || (Integer)convertView.getTag() != position) {
                final RecentGif recentGif = getItem(position);
                final AnimationDrawable animation = GifUtils.createAnimationDrawable(
                        getActivity(), recentGif.animation);
                final ImageView previewView = (ImageView)LayoutInflater.from(getContext())
                        .inflate(R.layout.partial_list_item_gif_preview, parent, false);
                previewView.setImageDrawable(animation);
                previewView.setLayoutParams(new AbsListView.LayoutParams(previewSize, previewSize));
                previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                previewView.setTag(position);
                previewView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.existingGifSelected(recentGif.configuration);
                    }
                });
                animation.start();
                convertView = previewView;
            }
            return convertView;
        }
    }

    /**
     * Pairs a widget configuration with its decoded frames, so a preview tap can return the
     * configuration the preview was built from.
     */
    private class RecentGif {
        private final WidgetConfiguration configuration;
        private final DecodedAnimation animation;

        private RecentGif(WidgetConfiguration configuration, DecodedAnimation animation) {
            this.configuration = configuration;
            this.animation = animation;
        }
    }

    /**
     * Must be implemented by the hosting context; onAttach casts the context to this type.
     */
    public interface GifSourceSelectionListener {
        void sourceSelected(GifSource source);
        void existingGifSelected(WidgetConfiguration configuration);
    }
}
