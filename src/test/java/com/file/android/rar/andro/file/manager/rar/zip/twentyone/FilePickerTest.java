/*
 * Drives FilePickerActivity under Robolectric in three modes and checks the result it sets on
 * finishing. The modes are answering another app's openable GET_CONTENT request with a content
 * Uri, choosing a folder, and checking several files. Each test writes files under home and starts
 * the picker through start, with extras that choose the mode and the "file_path" start folder. It
 * waits for the list to show the expected names, then taps entries and reads the result code and
 * result intent from the activity's shadow.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

public class FilePickerTest extends AppTestCase {

    /**
     * Pins the intent to FilePickerActivity and runs it through create, start and resume with
     * setup, so its views exist and are filled before the test looks them up.
     */
    private static FilePickerActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), FilePickerActivity.class);
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    /**
     * Puts each given name as an extra with the int value 1, so asked("pick_directory") gives an
     * intent carrying that key, and further putExtra calls can be chained on it.
     */
    private static Intent asked(String... extras) {
        Intent intent = new Intent();
        for (String extra : extras) intent.putExtra(extra, 1);
        return intent;
    }

    @Test
    public void anotherAppGetsTheBytesOfAPickedFile() throws Exception {
        write(new File(home, "dir/track #2.txt"), "picked bytes");
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        // The first activity that the package manager resolves for an openable GET_CONTENT of any
        // type must be the picker, so other apps reach it through this request.
        assertEquals(FilePickerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(get, 0).get(0).activityInfo.name);
        FilePickerActivity picker = start(get);
        // In this mode the folder-choosing control is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.file_picker_directory).getVisibility());
        ListView list = (ListView) picker.findViewById(R.id.list_view);
        // There is no "file_path" extra here, yet the listing shows home's only folder.
        waitForNames(list, Arrays.asList("|^", "dir"));
        tap(list, "dir");
        // The space and '#' in the name must survive the round trip through the returned Uri, as
        // the display-name check below confirms.
        tap(list, "track #2.txt");

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri uri = shadowOf(picker).getResultIntent().getData();
        // The bytes are read through the content resolver, as another app would read them, not
        // through a file path.
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        assertEquals("picked bytes", new String(in.readAllBytes(), "UTF-8"));
        assertEquals("text/plain", RuntimeEnvironment.getApplication().getContentResolver().getType(uri));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("track #2.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // 12 is the byte length of "picked bytes" in UTF-8.
        assertEquals(12, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
    }

    @Test
    public void pickingAFolderReturnsTheFolderShownAndCanCreateOne() throws Exception {
        write(new File(home, "f.txt"), "x");
        new File(home, "dir").mkdir();
        FilePickerActivity picker = start(asked("pick_directory").putExtra("file_path", home.getAbsolutePath()));
        ListView list = (ListView) picker.findViewById(R.id.list_view);
        // Only dir is listed although f.txt also sits in home: in folder mode, files are left out
        // of the listing.
        waitForNames(list, Arrays.asList("|^", "dir"));

        // The create-folder menu item opens a dialog, and the name "new" is typed into the latest
        // dialog; the folder must then exist on disk and appear in the list.
        shadowOf(picker).clickMenuItem(R.id.menu_create_folder);
        CreateDialogsTest.typeName(ShadowDialog.getLatestDialog(), "new");
        assertTrue(new File(home, "new").isDirectory());
        waitForNames(list, Arrays.asList("|^", "dir", "new"));
        // Tapping "new" enters it, and OK returns the path of the folder shown, not that of its
        // parent.
        tap(list, "new");
        picker.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(home, "new").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
    }

    @Test
    public void pickingFilesReturnsTheCheckedOnes() throws Exception {
        write(new File(home, "a.txt"), "x");
        write(new File(home, "b.txt"), "x");
        write(new File(home, "c.txt"), "x");
        FilePickerActivity picker = start(new Intent().putExtra("file_path", home.getAbsolutePath()));
        ListView list = (ListView) picker.findViewById(R.id.list_view);
        // Files are listed in name order.
        waitForNames(list, Arrays.asList("|^", "a.txt", "b.txt", "c.txt"));
        tap(list, "a.txt");
        tap(list, "b.txt");
        // A second tap on b.txt unchecks it, so only a.txt and c.txt come back, in list order.
        tap(list, "b.txt");
        tap(list, "c.txt");
        picker.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(Arrays.asList(new File(home, "a.txt").getAbsolutePath(), new File(home, "c.txt").getAbsolutePath()),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("selected_files"));
    }

    @Test
    public void cancelReturnsNothingAndBackGoesUpThenLeaves() throws Exception {
        // Cancel finishes the picker with RESULT_CANCELED and no data, here started at "/".
        FilePickerActivity picker = start(asked("pick_directory").putExtra("file_path", "/"));
        picker.findViewById(R.id.dialogButtonCancel).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        new File(home, "dir").mkdir();
        picker = start(asked("pick_directory").putExtra("file_path", new File(home, "dir").getAbsolutePath()));
        // Back from home/dir goes up to home and keeps the picker open instead of finishing it.
        BrowseTest.back(picker);
        assertFalse(picker.isFinishing());
        assertEquals(home.getAbsolutePath(), ((android.widget.TextView) picker.findViewById(R.id.current_dir)).getText().toString());
    }
}
