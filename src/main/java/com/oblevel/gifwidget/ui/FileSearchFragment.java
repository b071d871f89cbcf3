/*
 * Scans device storage in the background for gif files and shows them as a grid of thumbnails. A
 * tapped file is reported to the hosting context through FileSelectionListener. The fragment keeps
 * its instance across configuration changes, so onCreate builds the adapter and starts the scan
 * once, while onCreateView binds each new view to that same adapter. The scan publishes one sorted
 * batch per directory, which the adapter appends on the UI thread. When the scan ends, the
 * loadingFinished flag lets a view created later show the final state at once.
 */
package com.oblevel.gifwidget.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.oblevel.gifwidget.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class FileSearchFragment extends Fragment {

    private ArrayAdapter<File> filesAdapter;
    private AsyncTask<Void,File,Void> filesLoader;
    private FileSelectionListener listener;

    private int previewSize;

    private boolean loadingFinished;

    private GridView filesGrid;
    private View emptyView;
    private View pendingView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FileSelectionListener, and any other host makes this cast throw
        // ClassCastException.
        this.listener = (FileSelectionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each thumbnail cell is a square 128 dp on a side, converted to pixels once.
        previewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128f,
                getContext().getResources().getDisplayMetrics());
        // Keeping the instance keeps the adapter and the running scan alive across rotation, which
        // is why onCreate does the loading and the view methods only reattach to it.
        setRetainInstance(true);
        // The application context, not the activity, which a rotation destroys.
        filesAdapter = new ArrayAdapter<File>(getContext().getApplicationContext(), 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final ImageView view;
                if (convertView != null) {
                    // Recycled cells already carry the fixed-size layout parameters set below, so
                    // they are reused unchanged.
                    view = (ImageView) convertView;
                } else {
                    view = (ImageView) LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.partial_list_item_gif_preview, parent, false);
                    view.setLayoutParams(new AbsListView.LayoutParams(previewSize, previewSize));
                }
                // The listener is replaced on every bind, so a recycled cell reports the file at
                // its current position.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.fileSelected(getItem(position));
                    }
                });
                // Glide is tied to this fragment's lifecycle and loads a still bitmap scaled to
                // fit, with its disk cache turned off.
                Glide.with(FileSearchFragment.this).
                        load(getItem(position)).
                        asBitmap().fitCenter().
                        diskCacheStrategy(DiskCacheStrategy.NONE).
                        into(view);
                return view;
            }
        };
        loadFiles();
    }

    @Override
    public void onDestroy() {
        if (filesLoader != null) {
            // Cancelling stops the scan loop before its next directory and turns pending progress
            // updates into no-ops before the adapter reference is dropped.
            filesLoader.cancel(true);
        }
        filesAdapter = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_file_search, container, false);

        filesGrid = view.findViewById(R.id.files_result_grid);
        filesGrid.setAdapter(filesAdapter);

        emptyView = view.findViewById(R.id.no_results);
        pendingView = view.findViewById(R.id.search_in_progress);

        // Views start in the pending state, and if the scan already ended while no view existed,
        // the call below switches to the results at once.
        filesGrid.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        pendingView.setVisibility(View.VISIBLE);

        if (loadingFinished) {
            loadingFinished();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.filesGrid = null;
        this.emptyView = null;
        this.pendingView = null;
    }

    private  void loadingFinished() {
        // With no view, as between onDestroyView and a new onCreateView, only the flag records
        // completion, and the visible state is applied when the view returns.
        if (filesGrid != null) {
            pendingView.setVisibility(View.GONE);
            boolean empty = filesAdapter.isEmpty();
            filesGrid.setVisibility(empty ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }


    private void loadFiles() {
        this.loadingFinished = false;

        this.filesLoader = new AsyncTask<Void, File, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d("gifwidget", "Loading files");
                // removeLast uses the list as a stack, so the search goes depth first, one
                // directory at a time.
                LinkedList<File> dirs = new LinkedList<>();
                dirs.add(Environment.getExternalStorageDirectory());
                dirs.add(Environment.getDataDirectory());
                dirs.add(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES));
                dirs.add(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS));

                // ignore everything in these directories to prevent listing the same files twice
                Set<File> initialDirs = new HashSet<>(dirs);
                Log.d("gifwidget", String.format("Initial dirs are: %s", dirs));

                ArrayList<File> gifs = new ArrayList<>();

                GifFilenameFilter filter = new GifFilenameFilter();

                while (! dirs.isEmpty() && ! isCancelled()) {
                    File dir = dirs.removeLast();
                    // listFiles returns null for paths that cannot be listed, and those paths are
                    // skipped.
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isDirectory()) {
                                // A root met again as a child, such as the Pictures directory
                                // under external storage, is skipped because it is already queued.
                                if (! initialDirs.contains(file)) {
                                    dirs.add(file);
                                }
                            } else if (file.isFile() && filter.accept(dir, file.getName())) {
                                gifs.add(file);
                            }
                        }

                        if (! gifs.isEmpty()) {
                            // sort for recently modified / alphabetically
                            Collections.sort(gifs, new Comparator<File>() {
                                @Override
                                public int compare(File lhs, File rhs) {
                                    // The long difference is reduced to -1, 0 or 1 rather than
                                    // cast to int, where it could overflow. Newer files sort
                                    // first, and equal times fall back to name order.
                                    long diff = rhs.lastModified() - lhs.lastModified();
                                    return diff < 0
                                            ? -1
                                            : diff > 0
                                                ? 1
                                                : lhs.getName().compareTo(rhs.getName());
                                }
                            });

                            publishProgress(gifs.toArray(new File[gifs.size()]));
                            gifs.clear();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(File... values) {
                // Runs on the UI thread, so the adapter can update the grid directly. An update
                // queued before onDestroy cancelled the scan finds no adapter.
                if (isCancelled()) {
                    return;
                }
                filesAdapter.addAll(Arrays.asList(values));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // AsyncTask does not call onPostExecute after cancellation, so the flag is set
                // only when the scan completed.
                loadingFinished = true;
                loadingFinished();
            }
        };
        this.filesLoader.execute();
    }

    /**
     * Implemented by the hosting context, which receives the file behind a tapped thumbnail.
     */
    public interface FileSelectionListener {
        void fileSelected(File file);
    }
}
