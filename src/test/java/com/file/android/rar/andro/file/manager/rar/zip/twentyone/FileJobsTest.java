/*
 * Robolectric tests cover the jobs run on listed items: rename, delete, send, shortcuts, bookmarks
 * and multi selection. A shared setup seeds home and launches the file manager. Each test then
 * works the list through taps, long presses and menu items, and checks dialogs, toasts, started
 * intents and files on disk. The delete tests read the report from the progress dialog, or from a
 * toast once dialogs close themselves; one pauses the background executor so it can cancel before
 * any file is touched. The bookmark tests also drive the bookmarks screen and pass its result back
 * to the file manager.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.bookmark.BookmarkHelper;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.bookmark.BookmarksActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class FileJobsTest extends AppTestCase {
    /**
     * Kept so a test can hand a new intent to the running activity.
     */
    private ActivityController<FileManagerActivity> controller;
    private FileManagerActivity a;
    private ListView list;

    /** home holds dir/in.txt, f.txt and g.txt; the list shows home. */
    @Before
    public void start() throws Exception {
        write(new File(home, "dir/in.txt"), "in");
        write(new File(home, "f.txt"), "f");
        write(new File(home, "g.txt"), "g");
        controller = launch();
        a = controller.get();
        list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "dir", "f.txt", "g.txt"));
    }

    /**
     * Waits until the latest toast carries the given text.
     */
    private static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void renameChangesTheNameUnlessItIsEmptyOrTaken() throws Exception {
        longPress(list, "f.txt", "Rename");
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty name or one that already exists keeps the dialog open. A free name closes it
        // and renames the file, keeping its contents.
        assertTrue(CreateDialogsTest.typeName(d, "").isShowing());
        assertTrue(CreateDialogsTest.typeName(d, "g.txt").isShowing());
        assertEquals("g.txt already exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(CreateDialogsTest.typeName(d, "h.txt").isShowing());
        waitForNames(list, Arrays.asList("|^", "dir", "g.txt", "h.txt"));
        assertEquals("f", new String(java.nio.file.Files.readAllBytes(new File(home, "h.txt").toPath())));
    }

    @Test
    public void deleteAfterYesReportsAndRefreshes() throws Exception {
        shadowOf(a).clickMenuItem(R.id.menu_selection);
        tap(list, "dir");
        // With dir checked, Delete from the menu of f.txt covers both. The report counts the two
        // top-level items, not the file inside dir.
        longPress(list, "f.txt", "Delete");
        answerYes();
        final Dialog d = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) d.findViewById(R.id.delete_progress_file)).getText().toString()
                        .equals("Successfully deleted 2 of 2 file(s).");
            }
        });
        // The list refreshes by itself after the job, without the refresh menu item.
        waitForNames(list, Arrays.asList("|^", "g.txt"));
        assertFalse(new File(home, "dir").exists());

        // Done, with dialogs left open by the settings, offers to change that.
        d.findViewById(R.id.dialogButtonOK).performClick();
        // The alert's positive button leads to the settings screen. Idling the main looper runs
        // any queued work before the started activity is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // With auto_close_dialogs set, the report comes as a toast and the dialog closes.
        setPref("auto_close_dialogs", true);
        longPress(list, "g.txt", "Delete");
        answerYes();
        waitForToast("Successfully deleted 1 of 1 file(s).");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void stopBeforeTheDeletionBeginsDeletesNothing() {
        // Holding background tasks in a paused executor lets Cancel be pressed before the deletion
        // runs. runAll then lets the task finish, and the report counts 0 of 3.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(a).clickMenuItem(R.id.menu_selection);
        tap(list, "dir");
        tap(list, "g.txt");
        longPress(list, "f.txt", "Delete");
        answerYes();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialogButtonCancel).performClick();
        background.runAll();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Successfully deleted 0 of 3 file(s).", ((TextView) d.findViewById(R.id.delete_progress_file)).getText().toString());
        assertTrue(new File(home, "dir/in.txt").exists() && new File(home, "f.txt").exists() && new File(home, "g.txt").exists());
    }

    @Test
    public void sendOneOrSeveralFiles() {
        // One file goes out as ACTION_SEND wrapped in a chooser, with the file's URI as the
        // stream.
        longPress(list, "f.txt", "Send");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(home, "f.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Two checked files go as ACTION_SEND_MULTIPLE. f.txt comes first in the URI list although
        // g.txt was checked first.
        shadowOf(a).clickMenuItem(R.id.menu_selection);
        tap(list, "g.txt");
        longPress(list, "f.txt", "Send");
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(new File(home, "f.txt")), Uri.fromFile(new File(home, "g.txt"))), uris);
    }

    @Test
    public void aShortcutOpensItsFolderOrHandsItsFileOn() {
        longPress(list, "dir", "Create shortcut");
        // Create shortcut broadcasts the launcher's install action, carrying the folder's name and
        // the intent the shortcut will fire.
        Intent installed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", installed.getAction());
        assertEquals("dir", installed.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = installed.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // Once the shortcut intent points at FileManagerActivity, a fresh activity built from it
        // opens dir.
        shortcut.setClass(a, FileManagerActivity.class);
        FileManagerActivity started = Robolectric.buildActivity(FileManagerActivity.class, shortcut).setup().get();
        waitForNames((ListView) started.findViewById(R.id.list_file_list), Arrays.asList("|^", "in.txt"));

        // The same intent, carrying a file's URI and delivered to the running activity, is handed
        // on as ACTION_VIEW for that file.
        controller.newIntent(new Intent(shortcut).setData(Uri.fromFile(new File(home, "f.txt"))));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(home, "f.txt")), view.getData());
    }

    @Test
    public void bookmarksAreAddedListedOpenedAndRemoved() throws Exception {
        longPress(list, "dir", "Bookmark");
        waitForToast("Bookmark added");
        // A second bookmark of the same item is refused with its own toast.
        longPress(list, "dir", "Bookmark");
        waitForToast("This folder is already bookmarked");
        longPress(list, "f.txt", "Bookmark");
        waitForToast("Bookmark added");
        longPress(list, "g.txt", "Bookmark");
        waitForToast("Bookmark added");
        // g.txt is removed from disk but its bookmark remains. Tapping that bookmark below
        // prompts, and answering yes drops it.
        new File(home, "g.txt").delete();

        shadowOf(a).clickMenuItem(R.id.menu_bookmarks);
        Intent asked = shadowOf(a).getNextStartedActivity();
        BookmarksActivity b = Robolectric.buildActivity(BookmarksActivity.class, asked).setup().get();
        final ListView marks = (ListView) b.findViewById(R.id.list_bookmark_list);
        waitForNames(marks, Arrays.asList("dir", "f.txt", "g.txt"));

        tap(marks, "g.txt");
        answerYes();
        waitForNames(marks, Arrays.asList("dir", "f.txt"));
        longPress(marks, "f.txt", "Delete");
        // Idling each worker looper lets the bookmark deletion run before the rows are checked.
        for (Looper l : workers()) shadowOf(l).idle();
        // The rows change on the main thread alone, where the list reads them.
        assertEquals(marks.getAdapter().getCount(), marks.getCount());
        waitForNames(marks, Arrays.asList("dir"));

        // Tapping a folder bookmark finishes the bookmarks screen. Its result, fed back to the
        // file manager, opens dir.
        tap(marks, "dir");
        assertTrue(b.isFinishing());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(b).getResultIntent());
        waitForNames(list, Arrays.asList("|^", "in.txt"));
    }

    @Test
    public void aBookmarkDeletedAsItsScreenCloses() throws Exception {
        longPress(list, "f.txt", "Bookmark");
        waitForToast("Bookmark added");
        // The deletion is started and then the screen is torn down; the bookmark must still be
        // gone afterwards.
        ActivityController<BookmarksActivity> c = Robolectric.buildActivity(BookmarksActivity.class).setup();
        ListView marks = (ListView) c.get().findViewById(R.id.list_bookmark_list);
        waitForNames(marks, Arrays.asList("f.txt"));
        longPress(marks, "f.txt", "Delete");
        for (Looper l : workers()) shadowOf(l).idle();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new BookmarkHelper(a).isBookmark(new FileInfoEx(new File(home, "f.txt"))));
    }

    @Test
    public void aBookmarkedFileGoesToAnotherApp() throws Exception {
        longPress(list, "f.txt", "Bookmark");
        waitForToast("Bookmark added");
        BookmarksActivity b = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        ListView marks = (ListView) b.findViewById(R.id.list_bookmark_list);
        waitForNames(marks, Arrays.asList("f.txt"));
        // A file bookmark is opened through ACTION_VIEW, started by the bookmarks screen itself.
        tap(marks, "f.txt");
        Intent view = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(home, "f.txt")), view.getData());
    }

    /**
     * Reads the checked flag of each adapter item, in row order: |^, dir, f.txt, g.txt.
     */
    private boolean[] checks() {
        boolean[] checked = new boolean[list.getAdapter().getCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = ((com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx) list.getAdapter().getItem(i)).checked;
        }
        return checked;
    }

    @Test
    public void multiSelectionChecksItemsButNeverTheParentRow() {
        // Turning selection mode on is confirmed by a toast.
        shadowOf(a).clickMenuItem(R.id.menu_selection);
        assertEquals("Multi selection on", ShadowToast.getTextOfLatestToast());
        tap(list, "f.txt");
        // Index 2 is f.txt, and a second tap clears it.
        assertTrue(Arrays.equals(new boolean[]{false, false, true, false}, checks()));
        tap(list, "f.txt");
        assertTrue(Arrays.equals(new boolean[]{false, false, false, false}, checks()));
        tap(list, "dir");
        // Inverting after checking dir flips dir, f.txt and g.txt but leaves the parent row
        // unchecked. Select all next also skips the parent row.
        shadowOf(a).clickMenuItem(R.id.menu_inverse_selection);
        assertTrue(Arrays.equals(new boolean[]{false, false, true, true}, checks()));
        shadowOf(a).clickMenuItem(R.id.menu_select_all);
        assertTrue(Arrays.equals(new boolean[]{false, true, true, true}, checks()));
        shadowOf(a).clickMenuItem(R.id.menu_deselect_all);
        assertTrue(Arrays.equals(new boolean[]{false, false, false, false}, checks()));

        tap(list, "g.txt");
        // Leaving multi selection clears every check, so the next tap opens dir rather than
        // checking it.
        shadowOf(a).clickMenuItem(R.id.menu_single_selection);
        assertTrue(Arrays.equals(new boolean[]{false, false, false, false}, checks()));
        tap(list, "dir");
        waitForNames(list, Arrays.asList("|^", "in.txt"));
    }
}
