/*
 * Robolectric tests drive the file manager's browsing screen. They seed the home folder on disk,
 * launch the activity, then tap rows, press BACK and pick menu items, waiting after each step
 * until the list shows the expected names. The "|^" row heads every listing and leads to the
 * parent folder. Folders come before files, and names sort regardless of case, so adir precedes
 * Zdir and Zdir precedes b.txt.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class BrowseTest extends AppTestCase {

    /**
     * Sends BACK as a key-down followed by a key-up, the pair a real press produces.
     */
    static void back(android.app.Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launcherShowsHomeFolderAndBrowsesIt() throws Exception {
        write(new File(home, "b.txt"), "x");
        write(new File(home, "Zdir/in.txt"), "x");
        new File(home, "adir").mkdir();
        FileManagerActivity a = launch().get();
        ListView list = (ListView) a.findViewById(R.id.list_file_list);

        waitForNames(list, Arrays.asList("|^", "adir", "Zdir", "b.txt"));
        assertLaidOut(list);
        assertEquals(home.getAbsolutePath(), ((TextView) a.findViewById(R.id.current_dir)).getText().toString());
        LinearLayout buttons = (LinearLayout) a.findViewById(R.id.directory_buttons);
        assertEquals("home", ((Button) buttons.getChildAt(buttons.getChildCount() - 1)).getText().toString());

        tap(list, "Zdir");
        waitForNames(list, Arrays.asList("|^", "in.txt"));
        tap(list, "|^");
        waitForNames(list, Arrays.asList("|^", "adir", "Zdir", "b.txt"));

        tap(list, "Zdir");
        waitForNames(list, Arrays.asList("|^", "in.txt"));
        // BACK inside a subfolder climbs one level instead of leaving the screen.
        back(a);
        waitForNames(list, Arrays.asList("|^", "adir", "Zdir", "b.txt"));

        // The new file shows up only after the refresh menu item reloads the folder.
        write(new File(home, "c.txt"), "x");
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        waitForNames(list, Arrays.asList("|^", "adir", "Zdir", "b.txt", "c.txt"));

        tap(list, "adir");
        waitForNames(list, Arrays.asList("|^"));
        shadowOf(a).clickMenuItem(android.R.id.home);
        waitForNames(list, Arrays.asList("|^", "adir", "Zdir", "b.txt", "c.txt"));

        // At home the first BACK only warns with a toast; the second finishes the activity.
        back(a);
        assertEquals("Press BACK again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }
}
