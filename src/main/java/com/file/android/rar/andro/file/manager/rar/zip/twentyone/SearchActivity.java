/*
 * Runs a name search off the main thread. A button press hands the lowered query to SearchTask,
 * which walks the folder tree depth-first and gives the matches to the list adapter when it
 * completes. The root folder is fixed when the screen is created, while the hidden-files setting
 * is read anew for each search.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerListAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the files and folders whose names hold the typed text, whatever the case, in the
 * "current_dir" extra's folder and below. A tapped match goes back to the caller as an
 * OPEN_FOLDER intent with its file URI.
 */
public class SearchActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText searchText;
    private View progress;
    private FileManagerAdapter mAdapter;
    private File searchRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the layout inflated below uses it.
        if (SettingsActivity.isUseDarkTheme(this)) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchRoot = new File(getIntent().getStringExtra("current_dir"));
        setTitle("Search in " + searchRoot.getName());
        searchText = (EditText) findViewById(R.id.search_text);
        progress = findViewById(R.id.search_progress);
        findViewById(R.id.search_button).setOnClickListener(this);

        ListView list = (ListView) findViewById(R.id.search_list);
        mAdapter = new FileManagerListAdapter(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The query is lowered once here and each name is lowered in search, which makes the match
        // case-insensitive. An empty query starts no task.
        String query = searchText.getText().toString().toLowerCase();
        if (query.length() > 0) {
            new SearchTask().execute(query);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index the adapter's current list, which holds the results of the last finished
        // search.
        FileInfoEx fex = (FileInfoEx) mAdapter.getItem(position);
        Intent intent = new Intent("com.file.android.rar.andro.file.manager.rar.zip.twentyone.OPEN_FOLDER");
        intent.setData(Uri.fromFile(fex.file));
        setResult(RESULT_OK, intent);
        finish();
    }

    private class SearchTask extends AsyncTask<String, Void, List<FileInfoEx>> {
        private boolean showHidden;

        @Override
        protected void onPreExecute() {
            // Read on the main thread before the walk starts, so a change of setting applies from
            // the next search on.
            showHidden = SettingsActivity.isShowHiddenFiles(SearchActivity.this);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<FileInfoEx> doInBackground(String... params) {
            List<FileInfoEx> found = new ArrayList<FileInfoEx>();
            search(searchRoot, params[0], found);
            return found;
        }

        /**
         * Recurses into every listed folder, so a match is added before anything found inside it.
         * For example, the query "doc" under a folder named Docs adds Docs first, then its
         * matching children.
         */
        private void search(File folder, String query, List<FileInfoEx> found) {
            File[] files = folder.listFiles();
            // listFiles gives null for a folder it cannot read, which ends that branch without an
            // error.
            if (files == null) return;
            for (File f : files) {
                // A hidden folder that is skipped is also not descended into.
                if (f.isHidden() && !showHidden) continue;
                if (f.getName().toLowerCase().contains(query)) {
                    found.add(new FileInfoEx(f));
                }
                if (f.isDirectory()) {
                    search(f, query, found);
                }
            }
        }

        @Override
        protected void onPostExecute(List<FileInfoEx> found) {
            progress.setVisibility(View.GONE);
            // Replaces, rather than adds to, whatever the previous search showed.
            mAdapter.setFileList(found);
            mAdapter.notifyDataSetChanged();
        }
    }
}
