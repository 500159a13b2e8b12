/*
 * Robolectric tests cover the name dialogs for a new folder or file and the Compress to dialog,
 * checking both what the dialogs show and what lands on disk. A dialog that stays open after OK
 * means the name was refused.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

public class CreateDialogsTest extends AppTestCase {

    /**
     * Types a name and presses OK, then returns the same dialog so the caller can test isShowing:
     * still showing means refused, closed means accepted.
     */
    static Dialog typeName(Dialog d, String name) {
        EditText text = (EditText) d.findViewById(R.id.rename_text);
        text.setText(name);
        d.findViewById(R.id.ok_button).performClick();
        return d;
    }

    @Test
    public void createNewFolderOrFileInTheCurrentFolder() throws Exception {
        FileManagerActivity a = launch().get();
        ListView list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^"));

        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        pickFromMenuDialog("Folder");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(typeName(d, "").isShowing());
        assertFalse(typeName(d, "made").isShowing());
        assertTrue(new File(home, "made").isDirectory());
        waitForNames(list, Arrays.asList("|^", "made"));

        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        pickFromMenuDialog("File");
        d = ShadowDialog.getLatestDialog();
        // A name taken by a folder is refused for a new file too. An alert names it, and the
        // dialog stays up for another try.
        assertTrue(typeName(d, "made").isShowing());
        assertEquals("made already exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        typeName(d, "note.txt");
        assertTrue(new File(home, "note.txt").isFile());
        waitForNames(list, Arrays.asList("|^", "made", "note.txt"));
    }

    @Test
    public void compressToAsksNameFormatAndLevel() throws Exception {
        write(new File(home, "b.txt"), "bbb");
        // The stored level -mx9 preselects Ultra in the level spinner.
        setPref("default_compress_level", "-mx9");
        FileManagerActivity a = launch().get();
        ListView list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "b.txt"));

        longPress(list, "b.txt", "Compress to…");
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = (EditText) d.findViewById(R.id.archive_name);
        // The suggested archive name is the file name without its extension.
        assertEquals("b", name.getText().toString());
        Spinner level = (Spinner) d.findViewById(R.id.compress_level);
        assertEquals("Ultra", level.getSelectedItem().toString());
        // Level entry 1 stores without compression and format entry 1 writes a .zip. The technical
        // listing below confirms this with Method = Store.
        level.setSelection(1);
        ((Spinner) d.findViewById(R.id.archive_format)).setSelection(1);
        name.setText("packed");
        d.findViewById(R.id.ok_button).performClick();

        String listing = ArchiveTest.sevenZip(home, "l", "-slt", "packed.zip");
        assertTrue(listing.contains("Path = b.txt"));
        assertTrue(listing.contains("Method = Store"));
    }
}
