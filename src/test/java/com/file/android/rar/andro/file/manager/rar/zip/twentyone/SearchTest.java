/*
 * Follows search from the file manager's menu to SearchActivity and back. The search intent
 * carries the current folder, and the search matches names case-insensitively at any depth.
 * Tapping a folder result returns it, and the file manager then opens that folder.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

public class SearchTest extends AppTestCase {

    @Test
    public void searchFindsNamesAtAnyDepthAndOpensATappedFolder() throws Exception {
        write(new File(home, "notes/Report.txt"), "x");
        write(new File(home, "a/b/REPORTS/in.txt"), "x");
        write(new File(home, "other.txt"), "x");
        FileManagerActivity a = launch().get();
        final ListView list = (ListView) a.findViewById(R.id.list_file_list);
        waitForNames(list, Arrays.asList("|^", "a", "notes", "other.txt"));

        // The intent the menu starts must name the folder being shown, so the search runs from
        // there.
        shadowOf(a).clickMenuItem(R.id.menu_search);
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(home.getAbsolutePath(), asked.getStringExtra("current_dir"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, asked).setup().get();
        final ListView results = (ListView) search.findViewById(R.id.search_list);

        // Searching with an empty query lists nothing.
        search.findViewById(R.id.search_button).performClick();
        assertEquals(0, results.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.search_text)).setText("report");
        search.findViewById(R.id.search_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new HashSet<String>(names(results)).equals(new HashSet<String>(Arrays.asList("Report.txt", "REPORTS")));
            }
        });

        tap(results, "REPORTS");
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Robolectric does not deliver the search's result on its own, so the test passes it back
        // to the file manager by hand.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
        // The file manager now lists the contents of the tapped folder.
        waitForNames(list, Arrays.asList("|^", "in.txt"));
        assertEquals(new File(home, "a/b/REPORTS").getAbsolutePath(),
                ((TextView) a.findViewById(R.id.current_dir)).getText().toString());
    }
}
