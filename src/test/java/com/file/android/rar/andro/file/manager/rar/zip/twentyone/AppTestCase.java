/*
 * Base for the Robolectric tests. Each test gets a fresh temporary home folder that the app's home
 * setting points to. It also gets helpers that start FileManagerActivity, read and drive its list
 * views by row name, and answer the dialogs it opens. Because listings and archive work finish on
 * other threads, assertions wait with waitFor, which pumps the main looper until a condition
 * holds.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app's screens as a user does and waits for the work they hand to other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * JUnit deletes this folder after each test, so no files carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File home;

    @Before
    public void setHome() throws IOException {
        home = tmp.newFolder("home");
        // @Before runs ahead of each test body, so every launch reads this folder as home.
        setPref("home_path", home.getAbsolutePath());
    }

    protected void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans are stored as booleans and anything else as its toString, which matches the
        // getString reads in SettingsActivity; for example, sort_files_by is stored as "0".
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, value.toString());
        // commit writes synchronously, so the next read sees the value.
        e.commit();
    }

    protected static File write(File f, String text) throws IOException {
        // Parent folders are made first, so a nested path such as docs/img/a.txt can be written in
        // one call.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Runs the main looper, and lets other threads work, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        // Polls for up to 20 seconds. Before each check it idles the main looper so that posted
        // results such as onPostExecute get delivered, and between checks it sleeps 10 ms so
        // worker threads can progress.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("timed out");
    }

    /** The loopers of the screens' worker threads, which they all name "handlerThread". */
    protected static List<Looper> workers() {
        List<Looper> workers = new ArrayList<Looper>();
        // Only loopers that exist and are alive at the time of the call are returned; a worker
        // started later is not in the list.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().isAlive() && l.getThread().getName().equals("handlerThread")) workers.add(l);
        }
        return workers;
    }

    protected static ActivityController<FileManagerActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), FileManagerActivity.class);
        // setup takes the activity through create, start, resume and visible, so its views are
        // attached.
        return Robolectric.buildActivity(FileManagerActivity.class, intent).setup();
    }

    /** The names the list shows, "|^" for the ".." row. */
    protected static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Assumes every adapter item is a FileInfoEx; the cast fails otherwise.
            names.add(((FileInfoEx) view.getAdapter().getItem(i)).fileName);
        }
        return names;
    }

    protected static void waitForNames(final AdapterView<?> view, final List<String> expected) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter can still be null right after launch. The names must match in order,
                // not just as a set.
                return view.getAdapter() != null && names(view).equals(expected);
            }
        });
    }

    /** Every row of the view is laid out on screen, below the others and inside the view. */
    protected static void assertLaidOut(AdapterView<?> view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Equal counts mean every row has a child view, so nothing is scrolled off.
        assertEquals(view.getAdapter().getCount(), view.getChildCount());
        View last = view.getChildAt(view.getChildCount() - 1);
        assertTrue(last.getHeight() > 0 && last.getBottom() <= view.getHeight());
    }

    protected static int position(AdapterView<?> view, String name) {
        int pos = names(view).indexOf(name);
        if (pos == -1) fail(name + " not in " + names(view));
        return pos;
    }

    /** The row on screen that shows name. */
    private static View row(AdapterView<?> view, String name) {
        int pos = position(view, name);
        // Scrolling to the row makes the list create its view. Child indexes start at the first
        // visible row, so with row 12 and first visible row 9 the child is index 3.
        view.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return view.getChildAt(pos - view.getFirstVisiblePosition());
    }

    protected static void tap(AdapterView<?> view, String name) {
        int pos = position(view, name);
        // The position also serves as the id.
        view.performItemClick(row(view, name), pos, pos);
    }

    /** Long-presses the row and picks the context menu item with that title. */
    protected static void longPress(AdapterView<?> view, String name, String item) {
        row(view, name).performLongClick();
        pickFromMenuDialog(item);
    }

    /** Presses Yes in the confirmation on screen. */
    protected static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the action the button triggers run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item with that title in the menu dialog on screen. */
    protected static void pickFromMenuDialog(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must be an AlertDialog with a list, such as the menus the app shows on
        // a tap or a long press.
        ListView list = ((AlertDialog) d).getListView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i).toString().equals(title)) {
                list.performItemClick(a.getView(i, null, list), i, i);
                return;
            }
        }
        fail(title + " not in the menu");
    }
}
