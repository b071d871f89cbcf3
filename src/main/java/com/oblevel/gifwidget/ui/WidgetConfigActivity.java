/*
 * Configuration screen for a newly placed GIF widget, started with the widget id in its intent
 * extras and finished without a layout when no valid id arrives. The user picks a GIF from a file
 * browser, the system picker, Giphy, or a browser image search whose new downloads are detected on
 * return. Every source ends in useGifFromFile, useGifFromUri or useGifFromRemoteUri: files already
 * inside the app's files directory are used in place, while anything else is copied by a
 * SaveGifTask into one temporary file and hashed. configureNewWidget then shows the settings
 * fragment, and onAcceptSettings calls createWidget, which renames the temporary file to a
 * hash-based permanent name, stores the configuration, notifies GifWidgetService and returns
 * RESULT_OK. The selection fields are written by the save path and read by createWidget, and
 * gifFilesInUse is filled by a one-shot service binding started in onCreate.
 */
package com.oblevel.gifwidget.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.PrefsFileUtils;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;
import com.oblevel.gifwidget.prefs.WidgetQuality;
import com.oblevel.gifwidget.ui.giphy.GiphyBrowseFragment;
import com.oblevel.gifwidget.ui.giphy.GiphySelectionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements the listener interfaces of its fragments, so every choice made in a child fragment is
 * routed back here.
 */
public class WidgetConfigActivity extends AppCompatActivity implements
        SourceSelectionFragment.GifSourceSelectionListener, FileSearchFragment.FileSelectionListener,
        GiphySelectionListener, WidgetSettingsFragment.WidgetSettingsFragmentListener {

    /**
     * REQUEST_PICK_GIF and PERMISSION_REQUEST_FILE_SEARCH share the value 1 without clashing,
     * because activity results and permission results arrive through separate callbacks.
     */
    private static final int REQUEST_PICK_GIF = 1;
    private static final int PERMISSION_REQUEST_FILE_SEARCH = 1;
    private static final int PERMISSION_REQUEST_IMAGE_SEARCH = 2;
    /**
     * Opened with ACTION_VIEW in a browser; the GIF the user downloads there is found later by
     * comparing Downloads snapshots.
     */
    private static final String IMAGE_SEARCH_URL =
            "https://www.google.com/imghp?as_st=y&tbm=isch&safe=active&tbs=itp:animated,ic:trans";
    /**
     * Every SaveGifTask writes to this same path in getFilesDir(), so a newer save replaces an
     * earlier one that was never accepted.
     */
    private static final String TEMPORARY_FILE_NAME = "_temporary.gif";

    private int widgetId;

    private Toolbar toolbar;
    /**
     * Paths of GIFs used by existing widgets; null until the service callback in connectService
     * runs, and set back to null in onDestroy.
     */
    private Set<File> gifFilesInUse;
    /**
     * Wildcard type because save tasks take either a Uri or a File; only the most recently started
     * task is kept for cancellation.
     */
    private SaveGifTask<?> currentSaveTask;

    /**
     * Set either directly by useGifFromFile or by SaveGifTask.onPostExecute, and read by
     * onAcceptSettings.
     */
    private File selectedFile;
    private boolean isFileTemporary;
    /**
     * Hash returned by saveAndHash; used only when isFileTemporary is true, to build the permanent
     * file name.
     */
    private String selectedFileId;

    /**
     * Skips the image search check on any resume that comes before the next onPause, such as the
     * resume after a permission grant that has just launched the search; onPause clears it so the
     * return from the browser is checked.
     */
    private boolean ignoreResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("gifwidget", "WidgetConfigActivity.onCreate()");

        // Defaulting to the invalid id makes a missing intent, missing extras or missing key all
        // lead to finish().
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            // A non-null saved state means recreation, in which case the pro check is not shown
            // again.
            final boolean recreate = savedInstanceState != null;
            connectService(recreate);

            setContentView(R.layout.activity_widget_config);
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Keeps the up arrow and title in step with every push and pop, including those made
            // by nested fragments.
            getSupportFragmentManager().addOnBackStackChangedListener(
                    new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            updateActionBar();
                        }
                    });

            // Only a fresh start adds the first fragment; after recreation the fragment manager
            // restores the existing one.
            if (savedInstanceState == null) {
                Fragment fragment = new SourceSelectionFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, fragment)
                        .commit();
            }
        }
    }

    /**
     * Binds only to read the current widget ids and unbinds inside the callback, so the binding
     * lasts for a single callback.
     */
    private void connectService(final boolean recreate) {
        Intent serviceIntent = new Intent(this, GifWidgetService.class);
        bindService(serviceIntent,
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        loadExistingWidgets((GifWidgetService.ServiceBinder) service);
                        unbindService(this);
                        // Runs after loadExistingWidgets, so gifFilesInUse is already set when the
                        // check reads it.
                        if (!recreate) {
                            checkProRequirement();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                },
                BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so selection
        // state and fragment commits of a destroyed activity are not touched, and the wake lock is
        // still released.
        if (currentSaveTask != null) {
            currentSaveTask.cancel(true);
            currentSaveTask = null;
        }
        gifFilesInUse = null;
        toolbar = null;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Looks for a GIF downloaded during a browser image search each time the activity's
        // fragments resume.
        if (!ignoreResume) {
            checkForImageSearchResult();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ignoreResume=false;
    }

    /**
     * Takes the title from the top entry of the deepest visible back stack; after
     * launchGiphySearch, for example, that entry carries breadcrumb_giphy_browse, so that string
     * becomes the title, and with all stacks empty the activity title is used.
     */
    public void updateActionBar() {
        FragmentManager fm = findFragmentManagerWithBackStack(getSupportFragmentManager());
        boolean hasBackStack = fm != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackStack);

        CharSequence title = null;
        if (hasBackStack) {
            FragmentManager.BackStackEntry entry =
                    fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            // A CharSequence breadcrumb wins over a resource id; a resource id of 0 means none was
            // set.
            if (entry.getBreadCrumbTitle() != null) {
                title = entry.getBreadCrumbTitle();
            } else if (entry.getBreadCrumbTitleRes() != 0) {
                title = getResources().getString(entry.getBreadCrumbTitleRes());
            }
        }
        if (title == null) {
            title = getResources().getString(R.string.title_activity_widget_config);
        }
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onSupportNavigateUp() {
        popNestedFragment();
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!popNestedFragment()) {
            super.onBackPressed();
        }
    }

    /**
     * Pops from the innermost visible manager that has entries, else from the top-level one, and
     * reports whether anything was popped so onBackPressed falls back to the default behaviour
     * only when nothing could be popped.
     */
    private boolean popNestedFragment() {
        FragmentManager fm = findFragmentManagerWithBackStack(getSupportFragmentManager());
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        return fm.popBackStackImmediate();
    }

    /**
     * Depth-first: child managers of visible fragments are searched before this manager, so nested
     * back stacks take priority; returns null when no manager in the tree has entries.
     */
    private FragmentManager findFragmentManagerWithBackStack(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    FragmentManager nested =
                            findFragmentManagerWithBackStack(fragment.getChildFragmentManager());
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }
        if (fm.getBackStackEntryCount() > 0) {
            return fm;
        }
        return null;
    }

    private boolean checkProRequirement() {
        // Flavor check: this build is always the pro flavor
        boolean pro = "pro".equals("pro");
        // pro is always true here, so this returns true without evaluating gifFilesInUse.size(),
        // and the upgrade dialog below is not reached.
        if (pro || gifFilesInUse.size() < 1) {
            return true;
        }
        UpgradeDialog.show(this);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker request is handled; a cancelled pick or a result without data leaves the
        // selection unchanged.
        switch (requestCode) {
            case REQUEST_PICK_GIF:
                if (resultCode == RESULT_OK) {
                    Uri source = data.getData();
                    if (source != null) {
                        useGifFromUri(source);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Downloads the Giphy GIF on the task's background thread with a new OkHttpClient and streams
     * the body into the temporary file, where saveAndHash also sets fileId; failures are returned
     * rather than thrown, so onPostExecute can show the error toast.
     */
    private void useGifFromRemoteUri(final Uri source) {
        SaveGifTask<Uri> saveTask = new SaveGifTask<Uri>(this) {
            @Override
            protected Throwable doInBackground(Uri... params) {
                Request request = new Request.Builder()
                        .get()
                        .url(source.toString())
                        .build();

                OkHttpClient client = new OkHttpClient()
                        .newBuilder()
                        .build();

                Response response;
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    return e;
                }

                // A non-success status closes the response to free the connection and reports a
                // generic IOException.
                if (!response.isSuccessful()) {
                    response.close();
                    return new IOException("Failed to download");
                }

                InputStream input = response.body().byteStream();

                // The stream is closed in finally whether or not the save failed; a close failure
                // is ignored so it cannot replace the save error.
                IOException throwable = null;
                try {
                    fileId = PrefsFileUtils.saveAndHash(input, to);
                } catch (IOException e) {
                    throwable = e;
                } finally {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
                return throwable;
            }
        };
        currentSaveTask = saveTask;
        saveTask.execute(source);
    }

    private void useGifFromUri(Uri source) {
        Log.d("gifwidget", String.format("Using gif from %s", source));
        SaveGifTask<Uri> saveTask = new SaveGifTask<Uri>(this) {
            @Override
            protected Throwable doInBackground(Uri... uri) {
                try {
                    // A content Uri from the picker is read through the activity context, since
                    // only a Context can open it.
                    fileId = PrefsFileUtils.saveAndHash(WidgetConfigActivity.this, uri[0], to);
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                return null;
            }
        };
        currentSaveTask = saveTask;
        saveTask.execute(source);
    }

    /**
     * A file already under the files directory, such as the GIF of an existing widget, is used in
     * place with isFileTemporary false and no copy; any other file is copied and hashed into the
     * temporary file first.
     */
    private void useGifFromFile(File source) {
        if (isSavedAlready(source)) {
            selectedFile = source;
            isFileTemporary = false;
            selectedFileId = null;
            configureNewWidget();
        } else {
            SaveGifTask<File> saveTask = new SaveGifTask<File>(this) {
                @Override
                protected Throwable doInBackground(File... files) {
                    try {
                        InputStream is =  new FileInputStream(files[0]);
                        fileId = PrefsFileUtils.saveAndHash(is, to);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return e;
                    }
                    return null;
                }
            };
            currentSaveTask = saveTask;
            saveTask.execute(source);
        }
    }

    /**
     * The permanent target is the hash-named file for a temporary copy, or the selected file
     * itself otherwise. The widget is created if that file is already used by another widget or
     * the pro check passes, and the file is made permanent before the preferences refer to it.
     */
    private void createWidget(File selectedFile,
                              boolean isFileTemporary,
                              String selectedFileId,
                              WidgetQuality quality) {
        File permanentFile;
        if (isFileTemporary) {
            permanentFile = getPermanentFile(selectedFileId);
        } else {
            permanentFile = selectedFile;
        }
        // gifFilesInUse must already be set by the service callback, because contains is evaluated
        // before the pro check.
        if (gifFilesInUse.contains(permanentFile) || checkProRequirement()) {
            if (isFileTemporary) {
                try {
                    makeFilePermanent(selectedFile, permanentFile);
                } catch (IOException e) {
                    Log.w("gifwidget", e);
                    Toast.makeText(this, R.string.config_create_widget_fail, Toast.LENGTH_SHORT).show();
                    // A failed rename leaves the activity open with no preferences written and no
                    // result set.
                    return;
                }
            }

            WidgetPreferences prefs = new WidgetPreferences(getApplicationContext(), widgetId);
            prefs.create(new WidgetConfiguration(permanentFile, quality));

            Intent serviceIntent = new Intent(this, GifWidgetService.class);
            serviceIntent.setAction(GifWidgetService.ACTION_WIDGET_CONFIGURED);
            serviceIntent.putExtra(GifWidgetService.EXTRA_WIDGET_ID, widgetId);
            // The service is started only after prefs.create, so it finds the new configuration
            // when handling ACTION_WIDGET_CONFIGURED.
            getApplicationContext().startService(serviceIntent);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }

    // True if the file lies somewhere inside the app's files directory
    private boolean isSavedAlready(File file) {
        // Canonical form resolves ".." and symbolic links before comparing; if that fails the file
        // is treated as outside the directory and is copied.
        File canonicalFile;
        try {
            canonicalFile = file.getCanonicalFile();
        } catch (IOException e) {
            return false;
        }

        File saveDir = getFilesDir();
        // Walks up through the parents until getParentFile returns null; for filesDir/a/b.gif the
        // second step reaches filesDir and returns true.
        while (canonicalFile != null) {
            if (saveDir.equals(canonicalFile)) {
                return true;
            }
            canonicalFile = canonicalFile.getParentFile();
        }
        return false;
    }

    /**
     * An existing file at the permanent path is deleted first, so the rename replaces it; a false
     * return from renameTo becomes an IOException for createWidget to report.
     */
    private void makeFilePermanent(File source, File permanent) throws IOException {
        Log.d("gifwidget", String.format("Renaming the temporary file to %s", permanent));
        if (permanent.exists()) {
            Log.d("gifwidget", "The permanent file already exists.");
            permanent.delete();
        }

        if (!source.renameTo(permanent)) {
            throw new IOException("Failed to rename file");
        }
    }

    /**
     * The file id fills the shared template, so the same id always maps to the same name in
     * getFilesDir().
     */
    private File getPermanentFile(String fileId) {
        String name = String.format(PrefsFileUtils.PERMANENT_FILE_NAME_TEMPLATE, fileId);
        return new File(getFilesDir(), name);
    }

    /**
     * Widgets whose preferences fail to load are skipped with a warning, and widgets sharing a GIF
     * collapse into one set entry, so the set can be smaller than the id array.
     */
    private void loadExistingWidgets(GifWidgetService.ServiceBinder service) {
        int[] widgetIds = service.getWidgetIds();
        Set<File> gifFiles = new HashSet<>();
        for (int widgetId : widgetIds) {
            WidgetPreferences prefs = new WidgetPreferences(this, widgetId);
            WidgetConfiguration config;
            try {
                config = prefs.get();
            } catch (PreferenceException e) {
                Log.w("gifwidget",
                        String.format("Failed to load prefs for recent widget %d", widgetId), e);
                continue;
            }
            gifFiles.add(config.path);
        }
        gifFilesInUse = gifFiles;
    }

    @Override
    public void onAcceptSettings(WidgetQuality quality) {
        createWidget(selectedFile, isFileTemporary, selectedFileId, quality);
    }

    /**
     * Added to the back stack so back returns to the previous screen; its breadcrumb resource
     * supplies the title through updateActionBar.
     */
    private void configureNewWidget() {
        Fragment widgetSettingsFragment = WidgetSettingsFragment.newInstance(selectedFile);
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content, widgetSettingsFragment)
                .setBreadCrumbTitle(R.string.breadcrumb_widget_config)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void sourceSelected(GifSource source) {
        switch (source) {
            case FILE:
                launchFileSearch();
                break;
            case GIPHY:
                launchGiphySearch();
                break;
            case PICKER:
                launchPicker();
                break;
            case IMAGE_SEARCH:
                launchImageSearch();
                break;
            default:
                // Reached only for a GifSource value without a case above.
                throw new IllegalArgumentException(String.format("Source %s is unknown", source));
        }
    }

    private void launchGiphySearch() {
        Fragment fragment = new GiphyBrowseFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content, fragment)
                .setBreadCrumbTitle(R.string.breadcrumb_giphy_browse)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Without the storage permission this only requests it and returns; onRequestPermissionsResult
     * calls it again once granted. commitAllowingStateLoss keeps the commit from throwing if it
     * runs after the state has been saved.
     */
    private void launchFileSearch() {
        if (checkAndRequestPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                PERMISSION_REQUEST_FILE_SEARCH)) {
            Fragment fragment = new FileSearchFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack(null)
                    .setBreadCrumbTitle(R.string.breadcrumb_files_browse)
                    .replace(R.id.content, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commitAllowingStateLoss();
        }
    }

    private void launchPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/gif");
        // The chooser always shows the app list; the picked Uri returns through onActivityResult
        // with REQUEST_PICK_GIF.
        intent = Intent.createChooser(intent, "Pick a gif");
        startActivityForResult(intent, REQUEST_PICK_GIF);
    }

    /**
     * Needs storage permission because the Downloads directory is listed before and after the
     * search. The snapshot is taken only once the browser has started and is held in the
     * application object, which outlives this activity.
     */
    private void launchImageSearch() {
        if (!checkAndRequestPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                PERMISSION_REQUEST_IMAGE_SEARCH)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(IMAGE_SEARCH_URL));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("gifwidget", "Failed to launch image search", e);
            Toast.makeText(this, R.string.error_image_search_launch, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.image_search_help, Toast.LENGTH_LONG).show();
        ((GifWidgetApplication) getApplication()).setDownloadsSnapshot(getDownloadsSnapshot());
        ignoreResume = true;
    }

    /**
     * The snapshot is read and cleared in one call, so each search is handled at most once, and
     * nothing happens while a sub-screen is on the back stack. With {a.gif} before and {a.gif,
     * b.gif} now, b.gif is used directly; two or more new files open the file browser, and none
     * does nothing.
     */
    private void checkForImageSearchResult() {
        Log.d("gifwidget", "Checking image search result");
        Set<File> snapshot = ((GifWidgetApplication) getApplication()).getAndClearDownloadsSnapshot();
        if (snapshot == null
                || getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return;
        }
        Set<File> downloadsNow = getDownloadsSnapshot();
        downloadsNow.removeAll(snapshot);
        if (!downloadsNow.isEmpty()) {
            if (downloadsNow.size() == 1) {
                fileSelected(downloadsNow.iterator().next());
            } else {
                launchFileSearch();
            }
        }
    }

    @NonNull
    private Set<File> getDownloadsSnapshot() {
        File downloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File[] files = downloads.listFiles(new GifFilenameFilter());
        return files != null ? new HashSet<>(Arrays.asList(files)) : Collections.<File>emptySet();
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts the
     * asynchronous request and returns false, leaving the retry to onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {permission},
                    requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from an interrupted request, counts as a denial, and a
        // denial does nothing further.
        switch (requestCode) {
            case PERMISSION_REQUEST_FILE_SEARCH: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchFileSearch();
                }
                break;
            }
            case PERMISSION_REQUEST_IMAGE_SEARCH: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImageSearch();
                }
                break;
            }
        }
    }

    @Override
    public void existingGifSelected(WidgetConfiguration existing) {
        useGifFromFile(existing.path);
    }

    @Override
    public void fileSelected(File file) {
        useGifFromFile(file);
    }

    @Override
    public void giphyGifSelected(Uri uri) {
        useGifFromRemoteUri(uri);
    }

    /**
     * Base for the three save paths: shows a cancellable progress dialog and holds a partial wake
     * lock while the subclass's doInBackground writes to the temporary file and sets fileId.
     * Errors come back as the result instead of being thrown, and on success onPostExecute marks
     * the file as the temporary selection and opens the settings screen. As an inner class it
     * writes the activity's selection fields directly.
     */
    private abstract class SaveGifTask<T> extends AsyncTask<T, Integer, Throwable> {
        private final Context context;
        protected final File to;
        private ProgressDialog progressDialog;
        private PowerManager.WakeLock wakeLock;
        /**
         * Set by doInBackground and read by onPostExecute to name the permanent file later.
         */
        protected String fileId;

        public SaveGifTask(Context context) {
            this.context = context;
            to = new File(context.getFilesDir(), TEMPORARY_FILE_NAME);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(
                    context.getResources().getString(R.string.widget_config_downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling from the dialog interrupts the task, and onCancelled then runs
                    // instead of onPostExecute.
                    SaveGifTask.this.cancel(true);
                }
            });
            progressDialog.show();

            // A partial wake lock keeps the CPU running so a download or copy continues with the
            // screen off; onCancelled and onPostExecute each release it, and only one of them runs
            // for a task.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first published value switches the dialog from indeterminate to a 0–100 bar.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            wakeLock.release();
        }

        @Override
        protected void onPostExecute(Throwable result) {
            wakeLock.release();
            progressDialog.dismiss();
            // On failure the selection fields are left as they were and the user stays on the
            // current screen.
            if (result != null) {
                Toast.makeText(
                        context,
                        R.string.widget_config_download_error,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Marking the file temporary makes createWidget rename it to the permanent name built
            // from selectedFileId.
            selectedFile = to;
            selectedFileId = fileId;
            isFileTemporary = true;
            configureNewWidget();
        }
    }
}
