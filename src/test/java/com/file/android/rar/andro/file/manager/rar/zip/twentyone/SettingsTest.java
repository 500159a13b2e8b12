/*
 * Checks the settings screen, how changed preferences reach a running FileManagerActivity, the
 * details dialog, thumbnails, and opening files in other apps. Preferences are changed with
 * setPref, and the activity is then paused and resumed, which in these tests is when the new
 * values show. Rows are read by building them through the adapter, so they reflect the current
 * state.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public class SettingsTest extends AppTestCase {

    @Test
    public void settingsMenuOpensAScreenWithEverySetting() {
        FileManagerActivity a = launch().get();
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // Every key must have a preference on the screen; findPreference returns null for a
        // missing key, and the key names the failing assertion.
        for (String key : new String[]{"use_dark_theme", "home_path", "use_list_adapter", "use_fast_scroll",
                "show_hidden_files", "sort_files_by", "default_compress_level", "load_thumbnail", "auto_close_dialogs"}) {
            assertNotNull(key, s.findPreference(key));
        }
    }

    @Test
    public void settingsTakeEffectWhenTheFileManagerIsInFrontAgain() throws Exception {
        write(new File(home, "big.txt"), "0123456789");
        write(new File(home, "small.txt"), "0");
        write(new File(home, ".hidden"), "01234");
        new File(home, "dir").mkdir();
        ActivityController<FileManagerActivity> c = launch();
        ListView list = (ListView) c.get().findViewById(R.id.list_file_list);
        // By default the hidden file is left out, the folder comes first and files follow in name
        // order.
        waitForNames(list, Arrays.asList("|^", "dir", "big.txt", "small.txt"));

        setPref("show_hidden_files", true);
        // With sort value 1 the files are in ascending size: small.txt (1 B), .hidden (5 B),
        // big.txt (10 B), with the folder still first.
        setPref("sort_files_by", 1);
        // Turning use_list_adapter off swaps the list for the grid, and the list is hidden.
        setPref("use_list_adapter", false);
        // The changes only have to show once the activity is resumed.
        c.pause().resume();
        GridView grid = (GridView) c.get().findViewById(R.id.grid_file_list);
        assertEquals(View.GONE, list.getVisibility());
        waitForNames(grid, Arrays.asList("|^", "dir", "small.txt", ".hidden", "big.txt"));
        assertLaidOut(grid);

        setPref("use_dark_theme", true);
        c.pause().resume();
        // Lets the main thread's pending work run before the theme is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.AppThemeDark, c.get().getThemeResId());
    }

    @Test
    public void detailsShowPathTypeSizeDateAndRights() throws Exception {
        write(new File(home, "dir/a.txt"), "abc");
        write(new File(home, "dir/sub/b.txt"), "de");
        FileManagerActivity a = launch().get();
        ListView list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "dir"));

        longPress(list, "dir", "Details");
        final Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(new File(home, "dir").getAbsolutePath(), text(d, R.id.file_detail_path));
        assertEquals("Directory", text(d, R.id.file_detail_type));
        assertEquals("rwx", text(d, R.id.file_detail_permession));
        assertEquals("No", text(d, R.id.file_detail_hidden));
        assertEquals(Utils.longToDateString(new File(home, "dir").lastModified()), text(d, R.id.file_detail_modified));
        // The size shows once it is computed, as the sum over nested files: a.txt is 3 B and
        // sub/b.txt is 2 B, giving "5 B".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(d, R.id.file_detail_size).equals("5 B");
            }
        });
        d.findViewById(R.id.ok_button).performClick();

        tap(list, "dir");
        waitForNames(list, Arrays.asList("|^", "sub", "a.txt"));
        longPress(list, "a.txt", "Details");
        // A file's type comes from its extension.
        assertEquals("text/plain", text(ShadowDialog.getLatestDialog(), R.id.file_detail_type));
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row anew with no view to reuse, so the icon reflects the current settings and any
     * thumbnail already loaded.
     */
    private static ImageView icon(ListView list, String name) {
        int pos = position(list, name);
        return (ImageView) list.getAdapter().getView(pos, null, list).findViewById(R.id.file_picker_image);
    }

    /**
     * The resource id the drawable was made from; a decoded thumbnail bitmap does not report
     * icon_empty's id, so the waits below can tell them apart.
     */
    private static int resourceOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void imagesShowThumbnailsWhenTheSettingIsOn() throws Exception {
        // A 200 by 100 pixel PNG to be thumbnailed.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(home, "pic.png"));
        write(new File(home, "b.txt"), "x");
        FileManagerActivity a = launch().get();
        ListView list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "b.txt", "pic.png"));

        // With thumbnails on, a text file's row shows icon_empty.
        assertEquals(R.drawable.icon_empty, resourceOf(icon(list, "b.txt")));
        final ImageView pic = icon(list, "pic.png");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return resourceOf(pic) != R.drawable.icon_empty;
            }
        });
        // The thumbnail is scaled from 200 pixels wide down to 48.
        assertEquals(48, ((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());

        setPref("load_thumbnail", false);
        // Once load_thumbnail is off, a newly built text-file row no longer shows icon_empty, with
        // no pause or resume in between.
        assertTrue(resourceOf(icon(list, "b.txt")) != R.drawable.icon_empty);
    }

    @Test
    public void tappingAFileHandsItToAnotherApp() throws Exception {
        write(new File(home, "b.txt"), "x");
        // qqq is an extension with no known type.
        write(new File(home, "data.qqq"), "x");
        FileManagerActivity a = launch().get();
        ListView list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "b.txt", "data.qqq"));

        tap(list, "b.txt");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(home, "b.txt")), view.getData());
        assertEquals("text/plain", view.getType());
        tap(list, "data.qqq");
        assertEquals("*/*", shadowOf(a).getNextStartedActivity().getType());
    }
}
