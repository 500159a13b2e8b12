/*
 * Exercises archive handling end to end against real archives. A @Before step builds home/t.zip
 * with the 7z command. Each test launches FileManagerActivity on the temporary home, drives it
 * through taps, long presses and menu dialogs, and checks both the list it shows and the files on
 * disk. Results are checked with the 7z command too, and a RAR file is assembled by hand.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

public class ArchiveTest extends AppTestCase {
    /**
     * a and list are set per test, by start, by launch or by the URI loop.
     */
    private File archive;
    private FileManagerActivity a;
    private ListView list;

    /** home/t.zip holds docs/img/a.txt (its folders only implied by the path) and top.txt. */
    @Before
    public void makeArchive() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "docs/img/a.txt"), "aaa");
        write(new File(src, "top.txt"), "top");
        archive = new File(home, "t.zip");
        // Run inside src, so the relative entry paths keep their folders. The archive goes to home
        // so that it shows in the listing.
        sevenZip(src, "a", "-tzip", archive.getAbsolutePath(), "docs/img/a.txt", "top.txt");
    }

    /** Runs 7z in folder and gives what it prints. */
    static String sevenZip(File folder, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(args));
        cmd.add(0, "7z");
        // Errors are merged into the output, so a failing run's message appears in the assertion.
        Process p = new ProcessBuilder(cmd).directory(folder).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test, with the printed output as the message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private void start() {
        a = launch().get();
        list = (ListView) a.findViewById(R.id.list_file_list);
        // The launch returns before the listing arrives, so this waits until the archive is
        // listed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(list).contains("t.zip");
            }
        });
    }

    private void openArchive() {
        tap(list, "t.zip");
        pickFromMenuDialog("Open archive");
        waitForNames(list, Arrays.asList("|^", "docs", "top.txt"));
    }

    private String currentDir() {
        return ((TextView) a.findViewById(R.id.current_dir)).getText().toString();
    }

    @Test
    public void tappingAnArchiveOffersItsMenuAndOpenArchiveBrowsesIt() throws Exception {
        start();
        tap(list, "t.zip");
        // A tap on an archive opens a menu rather than entering it. The titles must appear in this
        // exact order, with the folder name taken from t.zip minus its extension.
        ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) titles.add(menu.getItem(i).toString());
        assertEquals(Arrays.asList("Open archive", "Extract here", "Extract to t/", "Extract to…"), titles);

        pickFromMenuDialog("Open archive");
        waitForNames(list, Arrays.asList("|^", "docs", "top.txt"));
        // At the archive root the path shows with a trailing slash; deeper down, the inner path
        // follows it without one.
        assertEquals(archive.getAbsolutePath() + "/", currentDir());
        tap(list, "docs");
        waitForNames(list, Arrays.asList("|^", "img"));
        tap(list, "img");
        waitForNames(list, Arrays.asList("|^", "a.txt"));
        assertEquals(archive.getAbsolutePath() + "/docs/img", currentDir());
        BrowseTest.back(a);
        waitForNames(list, Arrays.asList("|^", "img"));
        tap(list, "|^");
        waitForNames(list, Arrays.asList("|^", "docs", "top.txt"));
        // From the archive root, the parent row leaves for home, where t.zip is listed again.
        tap(list, "|^");
        waitForNames(list, Arrays.asList("|^", "t.zip"));
        assertEquals(home.getAbsolutePath(), currentDir());

        // Up leaves the archive from a folder in it, also while its listing still waits for the
        // worker, and the archive opens again at its root.
        openArchive();
        tap(list, "docs");
        waitForNames(list, Arrays.asList("|^", "img"));
        // Up from a folder inside the archive goes straight back to home, not one level up.
        shadowOf(a).clickMenuItem(android.R.id.home);
        waitForNames(list, Arrays.asList("|^", "t.zip"));
        List<Looper> workers = workers();
        // Paused workers keep the archive's listing queued, so Up is pressed while that listing is
        // still pending.
        for (Looper l : workers) shadowOf(l).pause();
        tap(list, "t.zip");
        pickFromMenuDialog("Open archive");
        // A file written now can appear only if home is listed again after Up, rather than a stale
        // listing being shown.
        write(new File(home, "u.txt"), "u");
        shadowOf(a).clickMenuItem(android.R.id.home);
        for (Looper l : workers) shadowOf(l).unPause();
        waitForNames(list, Arrays.asList("|^", "t.zip", "u.txt"));
        // The next open starts at the archive root, not in docs.
        openArchive();
    }

    @Test
    public void extractHereAndExtractToANamedFolder() throws Exception {
        start();
        tap(list, "t.zip");
        pickFromMenuDialog("Extract here");
        // Extract here puts the entries beside t.zip, making the docs folder from the entry path.
        waitForNames(list, Arrays.asList("|^", "docs", "t.zip", "top.txt"));
        assertEquals("aaa", read(new File(home, "docs/img/a.txt")));
        assertEquals("top", read(new File(home, "top.txt")));

        tap(list, "t.zip");
        pickFromMenuDialog("Extract to t/");
        assertEquals("top", read(new File(home, "t/top.txt")));
    }

    /** Starts the picker as the app asked for it, enters folder, presses OK and hands back what it returns. */
    private void pickFolder(File folder) {
        Intent asked = shadowOf(a).getNextStartedActivity();
        // The app must start the picker screen itself; the test then runs the picker from that
        // same intent.
        assertEquals(FilePickerActivity.class.getName(), asked.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, asked).setup().get();
        ListView pickerList = (ListView) picker.findViewById(R.id.list_view);
        // Tapping a folder enters it, so OK then answers with that folder.
        tap(pickerList, folder.getName());
        Button ok = (Button) picker.findViewById(R.id.dialogButtonOK);
        assertEquals("Extract here", ok.getText().toString());
        ok.performClick();
        // The picker's result intent goes back to the activity as the answer to the same request.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void extractToAFolderPickedInTheFilePicker() throws Exception {
        File dest = new File(home, "dest");
        dest.mkdir();
        start();
        tap(list, "t.zip");
        pickFromMenuDialog("Extract to…");
        pickFolder(dest);
        assertEquals("top", read(new File(dest, "top.txt")));
    }

    @Test
    public void openInsideAnArchiveHandsTheEntryToAnotherApp() throws Exception {
        start();
        openArchive();
        tap(list, "top.txt");
        pickFromMenuDialog("Open");
        // Opening an entry first extracts it to the app's temporary folder and hands that copy, by
        // file URI, to a viewer.
        File extracted = new File(Utils.getTempPath(a), "top.txt");
        assertEquals("top", read(extracted));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(extracted), view.getData());
    }

    @Test
    public void extractOneOrTheCheckedItemsFromInsideAnArchive() throws Exception {
        File one = new File(home, "one");
        File many = new File(home, "many");
        one.mkdir();
        many.mkdir();
        start();
        openArchive();
        longPress(list, "top.txt", "Extract");
        pickFolder(one);
        assertEquals("top", read(new File(one, "top.txt")));
        // A single long press extracts only that row.
        assertFalse(new File(one, "docs").exists());

        // In selection mode, the tap on docs marks it instead of entering it, and the long press
        // then extracts docs together with top.txt.
        shadowOf(a).clickMenuItem(R.id.menu_selection);
        tap(list, "docs");
        longPress(list, "top.txt", "Extract");
        pickFolder(many);
        assertEquals("top", read(new File(many, "top.txt")));
        assertEquals("aaa", read(new File(many, "docs/img/a.txt")));
    }

    @Test
    public void deleteFromArchiveAfterYes() throws Exception {
        start();
        openArchive();
        tap(list, "top.txt");
        pickFromMenuDialog("Delete from archive");
        // Nothing is deleted until Yes; the check on disk uses the 7z command's own listing.
        answerYes();
        waitForNames(list, Arrays.asList("|^", "docs"));
        assertFalse(sevenZip(home, "l", archive.getAbsolutePath()).contains("top.txt"));
    }

    @Test
    public void addFilesPickedInTheFilePicker() throws Exception {
        File extra = write(new File(home, "extra.txt"), "more");
        start();
        openArchive();
        // Inside an archive, this menu item opens the picker to choose files to add.
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        Intent asked = shadowOf(a).getNextStartedActivity();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, asked).setup().get();
        // OK with nothing ticked leaves the archive as it was.
        picker.findViewById(R.id.dialogButtonOK).performClick();
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // -ba prints one bare line per entry. Only the two files are entries, since their folders
        // are implied.
        assertEquals(2, sevenZip(home, "l", "-ba", archive.getAbsolutePath()).trim().split("\n").length);

        // The picker is rebuilt from the same request for the second answer.
        picker = Robolectric.buildActivity(FilePickerActivity.class, asked).setup().get();
        ListView pickerList = (ListView) picker.findViewById(R.id.list_view);
        tap(pickerList, "extra.txt");
        picker.findViewById(R.id.dialogButtonOK).performClick();
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // A refresh relists the archive, which now holds extra.txt next to the earlier entries.
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        waitForNames(list, Arrays.asList("|^", "docs", "extra.txt", "top.txt"));
        // Adding leaves the source file in place.
        assertTrue(extra.exists());
    }

    @Test
    public void compressOneItemTo7zAndCheckedItemsToZip() throws Exception {
        // Without t.zip, home lists only the folder and b.txt, folders first.
        archive.delete();
        write(new File(home, "b.txt"), "bbb");
        write(new File(home, "dir/in.txt"), "in");
        // Set before launch. The quick Compress item then uses level -mx0, which the listing shows
        // as Method = Copy.
        setPref("default_compress_level", "-mx0");
        a = launch().get();
        list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "dir", "b.txt"));

        // For one item, the menu offers its name without extension plus .7z.
        longPress(list, "b.txt", "Compress to b.7z");
        // -slt lists each entry's properties as Name = value lines.
        String listing = sevenZip(home, "l", "-slt", "b.7z");
        assertTrue(listing.contains("Path = b.txt"));
        assertTrue(listing.contains("Method = Copy"));
        waitForNames(list, Arrays.asList("|^", "dir", "b.7z", "b.txt"));
        shadowOf(a).clickMenuItem(R.id.menu_selection);
        tap(list, "dir");
        // With dir checked, the archive is named after the current folder. It takes dir with its
        // content plus the long-pressed b.txt, but not b.7z.
        longPress(list, "b.txt", "Compress to home.zip");
        listing = sevenZip(home, "l", "-slt", "home.zip");
        assertTrue(listing.contains("Path = b.txt"));
        assertTrue(listing.contains("Path = dir/in.txt"));
        assertFalse(listing.contains("b.7z"));
    }

    @Test
    public void anotherAppOpensAnArchiveByFileOrContentUri() throws Exception {
        ActivityController<FileManagerActivity> c = null;
        // The same archive is opened by a file URI and by a content URI whose path is the
        // archive's absolute path.
        for (Uri uri : new Uri[]{Uri.fromFile(archive),
                Uri.parse("content://com.file.android.rar.andro.file.manager.rar.zip.twentyone" + archive.getAbsolutePath())}) {
            Intent view = new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), FileManagerActivity.class);
            // Each pass starts a fresh activity, which must open straight into the archive root.
            c = Robolectric.buildActivity(FileManagerActivity.class, view).setup();
            a = c.get();
            list = (ListView) a.findViewById(R.id.list_file_list);
            waitForNames(list, Arrays.asList("|^", "docs", "top.txt"));
            assertTrue(a.isInsideArchive());
        }
        // An archive whose folder is gone shows an error and leaves the open archive for its folder.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(home, "gone/t.zip"))));
        assertFalse(a.isInsideArchive());
        assertEquals(a.getString(R.string.error_txt), ShadowToast.getTextOfLatestToast());
        // A missing folder lists as just the parent row.
        waitForNames(list, Arrays.asList("|^"));
    }

    /** A RAR 4 archive holding r.txt stored, written byte by byte. */
    private static void writeStoredRar(File rar, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] name = "r.txt".getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        // The CRC32 of the text goes into the file block.
        crc.update(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6]);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        // Multi-byte fields are written little-endian. DataOutputStream writes big-endian, so each
        // int and short is byte-reversed first.
        d.writeInt(Integer.reverseBytes(data.length));
        d.writeInt(Integer.reverseBytes(data.length));
        d.writeByte(0);
        d.writeInt(Integer.reverseBytes((int) crc.getValue()));
        d.writeInt(Integer.reverseBytes((40 << 25) | (1 << 21) | (1 << 16)));
        d.writeByte(20);
        d.writeByte(0x30);
        d.writeShort(Short.reverseBytes((short) name.length));
        d.writeInt(Integer.reverseBytes(0x20));
        d.write(name);
        rarBlock(out, 0x74, 0x8000, file.toByteArray());
        // The text follows its block unchanged, as the entry is stored.
        out.write(data);
        rarBlock(out, 0x7b, 0x4000, new byte[0]);
        FileOutputStream f = new FileOutputStream(rar);
        f.write(out.toByteArray());
        f.close();
    }

    /**
     * Writes one block: a 2-byte check, then the type, 2-byte flags, 2-byte size and rest. The
     * size is therefore 7 plus rest's length, so an empty rest gives a 7-byte block.
     */
    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
        int size = 7 + rest.length;
        byte[] head = new byte[size - 2];
        head[0] = (byte) type;
        head[1] = (byte) flags;
        head[2] = (byte) (flags >> 8);
        head[3] = (byte) size;
        head[4] = (byte) (size >> 8);
        System.arraycopy(rest, 0, head, 5, rest.length);
        CRC32 crc = new CRC32();
        // The check is the CRC32 of everything after it. Only its low 16 bits are written, low
        // byte first.
        crc.update(head);
        out.write((int) crc.getValue());
        out.write((int) (crc.getValue() >> 8));
        out.write(head, 0, head.length);
    }

    @Test
    public void rarArchivesListAndExtract() throws Exception {
        archive.delete();
        writeStoredRar(new File(home, "r.rar"), "rar text");
        a = launch().get();
        list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "r.rar"));
        tap(list, "r.rar");
        // A RAR file goes through the same menu as a zip, with the folder named after r.rar.
        pickFromMenuDialog("Extract to r/");
        assertEquals("rar text", read(new File(home, "r/r.txt")));
        tap(list, "r.rar");
        pickFromMenuDialog("Open archive");
        waitForNames(list, Arrays.asList("|^", "r.txt"));
    }

    @Test
    public void aFailing7zShowsItsMessage() throws Exception {
        // t.zip is overwritten with plain text so that opening it fails.
        write(archive, "not an archive");
        start();
        tap(list, "t.zip");
        pickFromMenuDialog("Open archive");
        // Waits for any toast, then requires the failed open's message in it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Cannot open the file as"));
    }
}
