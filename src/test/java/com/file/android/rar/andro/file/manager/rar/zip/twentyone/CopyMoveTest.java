/*
 * Robolectric tests copy and move a file and a folder. Items are checked, Copy or Cut is picked
 * from a row's context menu, a target folder is opened and Paste runs the job. Each test waits for
 * the report line in the progress dialog, then checks the listing and the files on disk.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class CopyMoveTest extends AppTestCase {
    private FileManagerActivity a;
    private ListView list;

    /** home holds dest/, dir/in.txt and f.txt; the list shows home. */
    @Before
    public void start() throws Exception {
        new File(home, "dest").mkdir();
        write(new File(home, "dir/in.txt"), "in");
        write(new File(home, "f.txt"), "f");
        a = launch().get();
        list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "dest", "dir", "f.txt"));
    }

    /** Checks dir and f.txt and picks the context menu item. */
    private void checkBothAnd(String item) {
        // Selection mode makes the tap check dir, and the context item then acts on every checked
        // row. Switching back to single selection lets the next tap open a folder instead of
        // checking it.
        shadowOf(a).clickMenuItem(R.id.menu_selection);
        tap(list, "dir");
        longPress(list, "f.txt", item);
        shadowOf(a).clickMenuItem(R.id.menu_single_selection);
    }

    /** Pastes into the folder shown and waits for the report. */
    static void pasteAndExpect(FileManagerActivity a, final String report) {
        shadowOf(a).clickMenuItem(R.id.menu_paste);
        // Paste opens a progress dialog whose delete_progress_file view ends with the job's
        // report.
        final Dialog d = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) d.findViewById(R.id.delete_progress_file)).getText().toString().equals(report);
            }
        });
    }

    @Test
    public void copyAFileAndAFolderWithItsContents() throws Exception {
        checkBothAnd("Copy");
        tap(list, "dest");
        pasteAndExpect(a, "Successfully copied 2 of 2 file(s).");
        // The list now shows dest, which holds copies of dir and f.txt.
        waitForNames(list, Arrays.asList("|^", "dir", "f.txt"));
        assertTrue(new File(home, "dest/dir/in.txt").isFile());
        assertTrue(new File(home, "dir/in.txt").isFile());
        assertTrue(new File(home, "f.txt").isFile());
    }

    @Test
    public void moveLeavesNothingAtTheSource() throws Exception {
        checkBothAnd("Cut");
        tap(list, "dest");
        pasteAndExpect(a, "Successfully moved 2 of 2 file(s).");
        assertEquals("in", new String(java.nio.file.Files.readAllBytes(new File(home, "dest/dir/in.txt").toPath())));
        assertTrue(new File(home, "dest/f.txt").isFile());
        assertFalse(new File(home, "dir").exists());
        assertFalse(new File(home, "f.txt").exists());
    }

    @Test
    public void aTakenNameOrAFolderPastedIntoItselfIsSkipped() throws Exception {
        // Pasting into home, where both names already exist, copies neither.
        checkBothAnd("Copy");
        pasteAndExpect(a, "Successfully copied 0 of 2 file(s).");

        // Without selection mode the context item acts on dir alone, and pasting dir inside itself
        // is refused.
        longPress(list, "dir", "Copy");
        tap(list, "dir");
        waitForNames(list, Arrays.asList("|^", "in.txt"));
        pasteAndExpect(a, "Successfully copied 0 of 1 file(s).");
        assertFalse(new File(home, "dir/dir").exists());
    }
}
