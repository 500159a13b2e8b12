/*
 * Lets the user browse the file system and return either chosen files or the current directory to
 * the calling activity. onCreate reads the launching intent to decide the mode (content pick,
 * directory pick or multi-file pick) and the extension filter. onResume then attaches an adapter
 * for that mode and lists the directory. refreshFilesList rebuilds the shared mFiles list that the
 * adapter displays. Item taps and the back key move mDirectory and call refreshFilesList again,
 * while the OK button packs the result into an intent and finishes.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerGridAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerListAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FilePickerAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog.CreateNewDialog;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * This is the root of the file system, used until the intent or settings give a starting
     * directory.
     */
    private static final String DEFAULT_INITIAL_DIRECTORY = File.separator;

    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
    public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
    public static final String PICK_DIRECTORY = "pick_directory";
    public static final String PICK_TYPE = "pick_type";
    public static final String ACTIVITY_TITLE = "activity_title";

    public static final String SELECTED_FILE_PATH = "selected_file_path";

    public static final int PICK_TYPE_EXTRACT_FOLDER = 1;

    public static final String EXTRA_ARC_PATH = "arc_src_path";

    /**
     * Chosen by setAppropriateAdapter, this adapter displays mFiles. refreshFilesList clears and
     * refills that list in place, so the adapter keeps the same list object.
     */
    protected FileManagerAdapter mAdapter;
    /**
     * Built in onCreate from acceptedFileExtensions and passed to listFiles on every refresh.
     */
    private ExtensionFilenameFilter filter;
    protected File mDirectory;
    protected ArrayList<FileInfoEx> mFiles;
    private TextView currentDir;
    private Button okButton;
    private Button cancelButton;
    protected boolean mShowHiddenFiles = false;
    protected String[] acceptedFileExtensions;
    /**
     * True when the intent carries PICK_DIRECTORY. OK then returns the current directory, and the
     * filter hides plain files unless extensions were given.
     */
    private boolean pickingDir;
    /**
     * True for ACTION_GET_CONTENT launches, where tapping a file returns it at once instead of
     * toggling its selection.
     */
    private boolean intentTypeGetContent;
    private ListView listView;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflate with it.
        if (SettingsActivity.isUseDarkTheme(this)) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View emptyView = inflater.inflate(R.layout.file_picker_empty_view, null);

        setContentView(emptyView);
        currentDir = (TextView) findViewById(R.id.current_dir);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.empty_list_view));

        gridView = (GridView) findViewById(R.id.grid_file_list);
        gridView.setEmptyView(findViewById(R.id.empty_list_view));
        gridView.setOnItemClickListener(this);

        // The starting directory and the list must exist before the first adapter is attached,
        // because setAppropriateAdapter hands mFiles to it.
        mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
        mFiles = new ArrayList<FileInfoEx>();

        // pickingDir and intentTypeGetContent are still false here, so this first call always
        // attaches the FilePickerAdapter to the list view. onResume later attaches the adapter for
        // the real mode.
        setAppropriateAdapter();

        // Empty by default, which the filter reads as accepting every file.
        acceptedFileExtensions = new String[]{};

        okButton = (Button) findViewById(R.id.dialogButtonOK);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(this);

        // GET_CONTENT launches ignore the extras below and start at the configured home path with
        // no extension filter.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)) {
            // Select a file
            setTitle("Select a file");

            mDirectory = new File(SettingsActivity.getHomePath(this));
            mShowHiddenFiles = SettingsActivity.isShowHiddenFiles(this);
            filter = new ExtensionFilenameFilter(acceptedFileExtensions);
            pickingDir = false;
            intentTypeGetContent = true;
            findViewById(R.id.file_picker_directory).setVisibility(View.GONE);
        } else {
            if (getIntent().hasExtra(EXTRA_FILE_PATH)) {
                mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
            }

            if (getIntent().hasExtra(EXTRA_SHOW_HIDDEN_FILES)) {
                mShowHiddenFiles = getIntent().getBooleanExtra(EXTRA_SHOW_HIDDEN_FILES, false);
            }

            // Extensions are matched as plain, case-sensitive suffixes; for example, ".zip"
            // accepts "a.zip" but not "a.ZIP".
            if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {
                ArrayList<String> collection = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
                acceptedFileExtensions = collection.toArray(new String[collection.size()]);
            }

            filter = new ExtensionFilenameFilter(acceptedFileExtensions);

            // Only the presence of the extra counts; its value is not read.
            if (getIntent().hasExtra(PICK_DIRECTORY)) {
                pickingDir = true;
            } else {
                pickingDir = false;
            }

            if (getIntent().hasExtra(PICK_TYPE)) {
                int pickType = getIntent().getIntExtra(PICK_TYPE, -1);

                // Only the extract-folder type changes the UI; other values keep the default OK
                // label.
                switch (pickType) {
                    case PICK_TYPE_EXTRACT_FOLDER:
                        okButton.setText("Extract here");
                        break;
                    default:
                        break;
                }
            }

            if (getIntent().hasExtra(ACTIVITY_TITLE)) {
                setTitle(getIntent().getStringExtra(ACTIVITY_TITLE));
            }

            intentTypeGetContent = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Directory and GET_CONTENT modes follow the list-or-grid setting, showing one view and
     * detaching the other. The multi-file mode always uses the list view. The chosen adapter then
     * receives mFiles, so this must run before refreshFilesList fills that list.
     */
    private void setAppropriateAdapter() {
        if (pickingDir || intentTypeGetContent) {
            if (SettingsActivity.isUsingListAdapter(this)) {
                mAdapter = new FileManagerListAdapter(this);
                listView.setAdapter(mAdapter);
                gridView.setAdapter(null);

                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                mAdapter = new FileManagerGridAdapter(this);
                gridView.setAdapter(mAdapter);
                listView.setAdapter(null);

                listView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
        } else {
            mAdapter = new FilePickerAdapter(this, null);
            listView.setAdapter(mAdapter);
            gridView.setAdapter(null);

            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        mAdapter.setFileList(mFiles);
    }

    @Override
    protected void onResume() {
        // Running both steps again picks up settings changed while the activity was away and
        // attaches the adapter for the mode set in onCreate.
        setAppropriateAdapter();
        refreshFilesList();
        super.onResume();
    }

    /**
     * Rebuilds mFiles from mDirectory. It lists entries through the extension filter, drops hidden
     * ones unless allowed, sorts them and puts an up entry first when a parent exists. The scroll
     * position is saved beforehand and restored afterwards only for the list adapter; the grid
     * adapter starts at the top.
     */
    public synchronized void refreshFilesList() {
        int pos = 0;
        int savedListTop = 0;
        if (mAdapter instanceof FileManagerListAdapter) {
            // save index and top position
            pos = listView.getFirstVisiblePosition();
            View firstVisibleView = listView.getChildAt(0);
            // Stores the pixel offset of the top row, so restoring keeps a partly scrolled row
            // where it was; this is zero when the list has no rows.
            savedListTop = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();
        }

        currentDir.setText(mDirectory.getAbsolutePath());
        mFiles.clear();
        // The adapter is told the list is empty before the directory is listed, so it never draws
        // stale entries.
        mAdapter.notifyDataSetChanged();

        // listFiles returns null when mDirectory cannot be listed; the check below then leaves
        // only the up entry, if there is one.
        File[] files = mDirectory.listFiles(filter);

        if (files != null && files.length > 0) {
            for (File f : files) {
                // Hidden entries are kept when the caller asked for them or the setting is on at
                // the time of the refresh.
                if (!f.isHidden() || mShowHiddenFiles || SettingsActivity.isShowHiddenFiles(this)) {
                    FileInfoEx nf = new FileInfoEx();
                    nf.fileName = f.getName();
                    nf.dir = f.isDirectory();
                    nf.lastModified = f.lastModified();
                    nf.size = f.length();
                    nf.checked = false;
                    nf.file = f;

                    mFiles.add(nf);
                }
            }
            // Sorting uses the inner comparator, which reads the current sort setting each time
            // one is created.
            Collections.sort(mFiles, new FileComparator());
        }

        // The up entry is added after sorting so it stays at index 0, which onItemClick relies on.
        // Its null file and "|^" name mark it as not a real entry. At the root, getParent is null
        // and no up entry is added.
        if (mDirectory.getParent() != null) {
            FileInfoEx parentDir = new FileInfoEx();
            parentDir.fileName = "|^";
            parentDir.file = null;
            mFiles.add(0, parentDir);
        }

        mAdapter.notifyDataSetChanged();

        if (mAdapter instanceof FileManagerListAdapter) {
            listView.setSelectionFromTop(pos, savedListTop);
        }

        // Lets onPrepareOptionsMenu run again for the new directory.
        invalidateOptionsMenu();
    }

    @Override
    public void invalidateOptionsMenu() {
        // The framework method exists only from Honeycomb (API 11), so on older versions the call
        // is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.invalidateOptionsMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one directory while a parent exists. At the root it falls through to the
        // default behavior, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mDirectory.getParentFile() != null)) {
            mDirectory = mDirectory.getParentFile();

            refreshFilesList();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This is the same test as in refreshFilesList, so position 0 is the up entry exactly when
        // one was added.
        if (position == 0 && mDirectory.getParent() != null) {
            // tapping the first element would take us up a level
            mDirectory = mDirectory.getParentFile();
            refreshFilesList();
        } else {
            final FileInfoEx newFile = (FileInfoEx) mAdapter.getItem(position);

            if (!newFile.dir) {
                // Not a directory
                if (intentTypeGetContent) {
                    Intent intent = new Intent();
                    // The URI is the authority with the file's path, encoded.
                    intent.setData(new Uri.Builder().scheme("content").authority("com.file.android.rar.andro.file.manager.rar.zip.twentyone")
                            .path(newFile.file.getAbsolutePath()).build());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // In the multi-file and directory modes, a tap on a file only flips its
                    // selection, which the OK button later reads.
                    mAdapter.togglePosition(position);
                }
            } else {
                // Directory entries carry their File, so navigation just swaps mDirectory and
                // lists it.
                mDirectory = newFile.file;
                refreshFilesList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // OK returns either the absolute paths of the selected files under "selected_files" or, in
        // directory mode, the current directory under EXTRA_FILE_PATH. Cancel finishes with no
        // result set.
        if (v.getId() == R.id.dialogButtonOK) {
            if (!pickingDir) {
                List<FileInfoEx> fexList = mAdapter.getSelectedItemsInfo();
                ArrayList<String> ret = new ArrayList<String>();
                for (int i = 0; i < fexList.size(); i++) {
                    ret.add(fexList.get(i).file.getAbsolutePath());
                }

                Intent intent = new Intent();
                intent.putStringArrayListExtra("selected_files", ret);
                setResult(RESULT_OK, intent);
            } else {
                Intent intent = new Intent();

                // For an extract pick, the archive path and any selected file path from the
                // launching intent are copied back, so the caller gets them together with the
                // target folder.
                if (getIntent().hasExtra(PICK_TYPE)) {
                    int pickType = getIntent().getIntExtra(PICK_TYPE, -1);

                    switch (pickType) {
                        case PICK_TYPE_EXTRACT_FOLDER:
                            intent.putExtra(EXTRA_ARC_PATH, getIntent().getStringExtra(EXTRA_ARC_PATH));

                            if (getIntent().hasExtra(SELECTED_FILE_PATH)) {
                                intent.putExtra(SELECTED_FILE_PATH, getIntent().getStringExtra(SELECTED_FILE_PATH));
                            }

                            break;
                        default:
                            break;
                    }
                }

                intent.putExtra(EXTRA_FILE_PATH, mDirectory.getAbsolutePath());

                setResult(RESULT_OK, intent);
            }

            finish();
        } else if (v.getId() == R.id.dialogButtonCancel) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_picker_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The create-folder item is shown only in directory-pick launches.
        if (!getIntent().hasExtra(PICK_DIRECTORY)) {
            menu.findItem(R.id.menu_create_folder).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_create_folder) {
            // The dialog creates its entry inside the current directory. Refreshing on dismiss
            // shows any new folder, and dismiss also fires when the dialog is cancelled.
            CreateNewDialog cnd = new CreateNewDialog(this, mDirectory, 0);
            cnd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    refreshFilesList();
                }
            });
            cnd.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides what listFiles returns: directories always, and files only when they end with one of
     * the extensions. With no extensions, every file is accepted except in directory-pick mode.
     * For example, with no extensions and pickingDir true, only subdirectories are listed.
     */
    private class ExtensionFilenameFilter implements FilenameFilter {

        private String[] mExtensions;

        public ExtensionFilenameFilter(String[] extensions) {
            super();
            this.mExtensions = extensions;
        }

        public boolean accept(File dir, String filename) {
            if (new File(dir, filename).isDirectory()) {
                // Accept all directory names
                return true;
            }
            if (mExtensions != null && mExtensions.length > 0) {
                for (int i = 0; i < mExtensions.length; i++) {
                    if (filename.endsWith(mExtensions[i])) {
                        // The filename ends with the extension
                        return true;
                    }
                }
                // The filename did not match any of the extensions
                return false;
            }

            if (pickingDir) {
                return false;
            }

            // No extensions has been set. Accept all file extensions.
            return true;
        }
    }

    /**
     * Orders entries with directories first and sorted by name. Files follow the sort setting: 0
     * by name, 1 by size, 2 by modification time, 3 by extension, with the name breaking ties. Any
     * other value leaves files unordered.
     */
    private class FileComparator implements Comparator<FileInfoEx> {

        private int sortBy;

        public FileComparator() {
            // The setting is read once, so the comparator reflects the value it had when it was
            // built.
            sortBy = SettingsActivity.getSortFilesBy(FilePickerActivity.this);
        }

        @Override
        public int compare(FileInfoEx f1, FileInfoEx f2)
        {
            int ret;

            if (f1 == f2)
            {
                ret = 0;
            }
            else if (f1.dir && !f2.dir)
            {
                // directory before file
                ret = -1;
            }
            else if (!f1.dir && f2.dir)
            {
                // file after directory
                ret = 1;
            }
            else
            {
                if (f1.dir && f2.dir)
                {
                    // dir to dir: by filename
                    ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                }
                else
                {
                    switch (sortBy)
                    {
                        case 0:
                            // file to file: by filename
                            ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                            break;
                        case 1:
                            if (f1.size == f2.size)
                            {
                                ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                            }
                            else
                            {
                                // This gives ascending order; for example, sizes 10 and 20 give
                                // -1, putting the smaller file first.
                                ret = f1.size <= f2.size ? -1 : 1;
                            }
                            break;
                        case 2:
                            if (f1.lastModified == f2.lastModified)
                            {
                                ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                            }
                            else
                            {
                                ret = f1.lastModified <= f2.lastModified ? -1 : 1;
                            }
                            break;
                        case 3:
                            ret = f1.getExtension().compareToIgnoreCase(f2.getExtension());
                            if (ret == 0)
                            {
                                ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                            }

                            break;
                        default:
                            ret = 0;
                            break;
                    }
                }
            }


            return ret;
        }
    }

}
