/*
 * Robolectric tests of the ways WidgetConfigActivity gets a GIF: a storage scan behind the read
 * permission, the system picker, an image search followed by a look at new downloads, and the
 * filename filter. Every path ends on the settings screen, whose "file" argument the tests read
 * back. A file from outside the app arrives as a copy in _temporary.gif in the app's files
 * directory, while a saved copy already there is used as it is. Helpers from
 * WidgetConfigActivityTest open the activity and report which fragment is on screen.
 */
package com.oblevel.gifwidget.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GifSourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Public Downloads folder under Robolectric's external storage, where new downloads are
     * written for the image search path.
     */
    private final File downloads =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private static File chosenFile(WidgetConfigActivity activity) throws Exception {
        // Waits for the settings screen and reads back the File it was given under "file".
        return (File) WidgetConfigActivityTest.awaitSettings(activity).getArguments()
                .getSerializable("file");
    }

    private static GridView awaitFileList(WidgetConfigActivity activity) throws Exception {
        // The scan is done once the progress view inside FileSearchFragment is hidden.
        TestHost.waitFor(() -> WidgetConfigActivityTest.shown(activity) instanceof FileSearchFragment
                && !WidgetConfigActivityTest.shown(activity).getView()
                        .findViewById(R.id.search_in_progress).isShown());
        return WidgetConfigActivityTest.shown(activity).getView().findViewById(R.id.files_result_grid);
    }

    @Test
    public void storageAsksForThePermissionThenListsTheGifsAndATapUsesACopy() throws Exception {
        WidgetConfigActivity activity = WidgetConfigActivityTest.open(3);
        // Without the permission, the first tap requests it.
        activity.findViewById(R.id.file_search_item).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is delivered by hand, as Android would after the user answers.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        GridView list = awaitFileList(activity);
        // Storage is still empty, so the no-results view shows.
        assertTrue(WidgetConfigActivityTest.shown(activity).getView().findViewById(R.id.no_results).isShown());
        // Back returns to the source choices so the scan can run again over new files.
        activity.onBackPressed();

        // One GIF sits in a subfolder with an upper-case extension, one in Pictures with a -c200
        // suffix, one in Downloads, beside a text file; exactly the three GIFs must be listed.
        File root = TestHost.writeGif(new File(Environment.getExternalStorageDirectory(), "a/root.GIF"), 4, 4, 0);
        TestHost.writeGif(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "picture.gif-c200"), 4, 4, 1);
        TestHost.writeGif(new File(downloads, "download.gif"), 4, 4, 2);
        Files.write(new File(downloads, "notes.txt").toPath(), "no gif".getBytes());
        activity.findViewById(R.id.file_search_item).performClick();
        list = awaitFileList(activity);
        assertEquals(3, list.getAdapter().getCount());
        // Order is not fixed: the loop fails at i = 2 unless root sits at position 0, 1 or 2.
        for (int i = 0; !root.equals(list.getAdapter().getItem(i)); i++) {
            assertTrue(i < 2);
        }
        // Picking a file outside the app gives a copy in _temporary.gif with the same bytes.
        list.getAdapter().getView(0, null, list).performClick();
        File copy = chosenFile(activity);
        assertEquals(new File(app.getFilesDir(), "_temporary.gif"), copy);
        assertArrayEquals(Files.readAllBytes(((File) list.getAdapter().getItem(0)).toPath()),
                Files.readAllBytes(copy.toPath()));

        File saved = TestHost.writeGif(new File(app.getFilesDir(), "saved-x.gif"), 4, 4, 3);
        // A file already in the app's files directory, named as a saved copy, is used without
        // copying.
        activity.fileSelected(saved);
        assertEquals(saved, chosenFile(activity));
    }

    @Test
    public void theFileListOutlivesARotationAndAScanThatEndsWithTheScreen() throws Exception {
        // Granting up front skips the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestHost.writeGif(new File(downloads, "kept.gif"), 4, 4, 0);
        ActivityController<WidgetConfigActivity> controller = WidgetConfigActivityTest.openController(3);
        controller.get().findViewById(R.id.file_search_item).performClick();
        awaitFileList(controller.get());
        // recreate rebuilds the activity as a rotation does.
        WidgetConfigActivity rotated = controller.recreate().get();
        GridView list = awaitFileList(rotated);
        // Item views are built with the new activity as their context.
        assertSame(rotated, list.getAdapter().getView(0, null, list).getContext());

        rotated.onBackPressed();
        List<Runnable> scans = new ArrayList<>();
        // AsyncTasks are queued here instead of running, so the test decides when the scan
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        rotated.findViewById(R.id.file_search_item).performClick();
        TestHost.waitFor(() -> WidgetConfigActivityTest.shown(rotated) instanceof FileSearchFragment);
        // The recent GIFs of the rotated source screen, if queued, then the scan.
        scans.forEach(Runnable::run);
        // The scans have run but their results still wait on the main looper; idling after destroy
        // delivers them to a finished screen, which must not throw.
        controller.pause().stop().destroy();
        TestHost.idle();
    }

    @Test
    public void theSystemPickerCopiesTheGifOrTellsOfAFailedCopy() throws Exception {
        WidgetConfigActivity activity = WidgetConfigActivityTest.open(3);
        activity.findViewById(R.id.other_gifs_item).performClick();
        // The picker is wrapped in a chooser, and the request itself travels as its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/gif", pick.getType());

        // A file Uri to a missing file makes the copy fail: a toast appears and the source choices
        // stay on screen.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(downloads, "missing.gif"))));
        TestHost.waitFor(() -> app.getString(R.string.widget_config_download_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(WidgetConfigActivityTest.shown(activity) instanceof SourceSelectionFragment);

        Uri content = Uri.parse("content://media/external/images/media/9");
        byte[] gif = TestHost.gif(4, 4, 1);
        // Robolectric's content resolver serves these bytes for the Uri, and the settings screen
        // receives a copy of them.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(gif));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
        assertArrayEquals(gif, Files.readAllBytes(chosenFile(activity).toPath()));
    }

    /** The browser opens; the user downloads some GIFs and comes back. */
    private WidgetConfigActivity searchAndDownload(int count) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<WidgetConfigActivity> controller = WidgetConfigActivityTest.openController(3);
        // Image search opens a VIEW intent and shows a help toast.
        controller.get().findViewById(R.id.image_search_item).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.image_search_help), ShadowToast.getTextOfLatestToast());
        // Pausing while files are written and then resuming is what a return from the browser
        // looks like; names carry count, so every call adds new files.
        controller.pause();
        for (int i = 0; i < count; i++) {
            TestHost.writeGif(new File(downloads, "new-" + count + "-" + i + ".gif"), 4, 4, i);
        }
        controller.resume();
        TestHost.idle();
        return controller.get();
    }

    @Test
    public void imageSearchUsesOneNewDownloadOrListsSeveral() throws Exception {
        // old.gif predates every search, so it never counts as a new download.
        TestHost.writeGif(new File(downloads, "old.gif"), 4, 4, 0);
        // No new download leaves the source choices on screen, while a single one is used at once.
        assertTrue(WidgetConfigActivityTest.shown(searchAndDownload(0)) instanceof SourceSelectionFragment);
        File chosen = chosenFile(searchAndDownload(1));
        assertArrayEquals(Files.readAllBytes(new File(downloads, "new-1-0.gif").toPath()),
                Files.readAllBytes(chosen.toPath()));
        // With two new downloads the list shows all four GIFs in Downloads: old.gif, new-1-0.gif
        // and both new ones.
        assertEquals(4, awaitFileList(searchAndDownload(2)).getAdapter().getCount());

        // checkActivities(true) makes starting an unresolvable intent fail, so the launch error
        // toast appears.
        shadowOf(app).checkActivities(true);
        WidgetConfigActivityTest.open(3).findViewById(R.id.image_search_item).performClick();
        assertEquals(app.getString(R.string.error_image_search_launch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyNamesEndingInGifOrGifC200AreGifs() {
        GifFilenameFilter filter = new GifFilenameFilter();
        for (String name : new String[] {"a.gif", "B.GIF", "c.gif-C200"}) {
            // Matching ignores case for .gif and .gif-c200 alike, and a null directory is
            // accepted.
            assertTrue(filter.accept(null, name));
        }
        for (String name : new String[] {".gif", "gif", "d.png", "e.gif.txt", "-c200", null}) {
            // A bare extension, another or extra extension, and a null name are all rejected.
            assertFalse(filter.accept(null, name));
        }
    }
}
