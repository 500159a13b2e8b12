/*
 * Hosts the bookmarks list as a single fragment in the activity's content area, applies the light
 * or dark theme chosen in settings, and closes itself when the up button is pressed.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.bookmark;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.SettingsActivity;

public class BookmarksActivity extends ActionBarActivity {

    private final static String BOOKMARK_FRAGMENT_TAG = "BookmarksFragment";

    private BookmarksFragment bookmarksFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that it is in place before any view is
        // created.
        if (SettingsActivity.isUseDarkTheme(this)) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }

        super.onCreate(savedInstanceState);

        // When the activity is recreated, for example after rotation, the fragment manager
        // restores the tagged fragment. A new one is added only when none is found, because adding
        // another would stack two lists.
        bookmarksFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentByTag(BOOKMARK_FRAGMENT_TAG);

        if (bookmarksFragment == null) {
            bookmarksFragment = new BookmarksFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, bookmarksFragment, BOOKMARK_FRAGMENT_TAG);
            ft.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply finishes this activity and returns to the one that started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
