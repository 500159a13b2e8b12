/*
 * Browses device folders and, once an archive is opened, the entries inside that archive, in one
 * list or grid. Folder and archive listings are built on a single worker HandlerThread and handed
 * back to the main thread through mainHandler. The fields insideArchive, archive and
 * currentArcPath together decide whether a refresh lists mDirectory or a folder inside the
 * archive. Taps, the context menu and the options menu lead to helpers that open, compress,
 * extract, delete, copy, move, send, bookmark or make shortcuts for files, mostly through P7Zip or
 * the dialog classes. Results from the picker, search and bookmark activities return through
 * onActivityResult, and outside intents enter through processIntent.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerGridAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerListAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.bookmark.BookmarkHelper;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.bookmark.BookmarksActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog.CopyMoveDialog;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog.CreateArchiveDialog;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog.CreateNewDialog;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog.DeleteDialog;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog.DetailsDialog;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog.RenameDialog;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.resonancelab.unarchiver.P7Zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the item click listener for both the list view and the grid view, so onItemClick
 * handles taps in either layout.
 */
public class FileManagerActivity extends ActionBarActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Request code for choosing the folder that a whole archive file is extracted to;
     * onActivityResult passes the chosen folder to extractFile.
     */
    public static final int REQUEST_PICK_EXTRACT_DIR = 1;

    /**
     * Request code for choosing the destination while an archive is open; the result may carry
     * selected_file_path when a single entry was chosen.
     */
    public static final int REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE = 2;

    /**
     * Request code for choosing files to add to the open archive.
     */
    public static final int REQUEST_PICK_ARCHIVE_ADD = 3;

    /**
     * Request code for the search screen; a RESULT_OK intent it returns goes to processIntent.
     */
    public static final int REQUEST_SEARCH = 10;

    /**
     * Request code for the bookmarks screen, handled the same way as REQUEST_SEARCH.
     */
    public static final int REQUEST_BOOKMARK = 11;

    /**
     * Folder being shown. Inside an archive it is the folder that holds the archive file, because
     * openContextForArchive sets it to the file's parent.
     */
    protected File mDirectory;

    /**
     * Holds the breadcrumb buttons, which setDirectoryButtons rebuilds on every listing.
     */
    private LinearLayout mDirectoryButtons;

    /**
     * Only one of listView and gridView is visible and bound to mAdapter at a time;
     * setAppropriateAdapter chooses which.
     */
    private ListView listView;

    private GridView gridView;

    /**
     * Entries of the folder open inside the archive, replaced on each refreshArchiveFileList, with
     * the parent row at index 0.
     */
    private List<FileInfoEx> mArcFiles;

    /**
     * Created empty in onCreate; the adapter is pointed at this list at setup and when an archive
     * is left, until the next folder listing replaces it.
     */
    private List<FileInfoEx> mFiles;

    /**
     * Items that the next context-menu action works on, filled by onCreateContextMenu from either
     * the long-pressed item or the multi-select checks.
     */
    private List<FileInfoEx> selectedFileListForContext;

    /**
     * Items waiting for a paste as copies; copyMoveFiles uses this list before moveClipBoard when
     * both hold items.
     */
    private List<FileInfoEx> copyClipBoard;

    /**
     * Items waiting for a paste as a move; both clipboards are cleared after each paste.
     */
    private List<FileInfoEx> moveClipBoard;

    /**
     * Rebuilt by setAppropriateAdapter on every resume, so references to an older adapter go
     * stale.
     */
    private FileManagerAdapter mAdapter;

    private TextView currentPath;

    /**
     * Archive opened for browsing, or null when none is open.
     */
    private P7Zip archive;

    /**
     * True while the view lists archive entries rather than a device folder.
     */
    private boolean insideArchive;

    /**
     * Folder path inside the archive relative to its root, with segments joined by the separator,
     * for example "docs/img"; empty at the archive root.
     */
    private String currentArcPath;

    private BookmarkHelper bookmarkHelper;

    /**
     * Set by the first Back press at the home or root folder so the next Back press exits; menu
     * creation, item taps and context menus reset it.
     */
    private boolean confirmExit;

    protected boolean mShowHiddenFiles = false;

    protected String[] acceptedFileExtensions;

    /**
     * Shown while refreshFilesList's worker task runs and hidden when its result reaches the
     * adapter.
     */
    private ProgressBar listingProgress;

    /**
     * Created lazily by refreshFilesList. Every listing and bookmark task is queued on this one
     * thread, so they run one at a time in posting order.
     */
    private HandlerThread workThread;

    /**
     * refreshArchiveFileList and bookmarkThisFile post here without creating it, so
     * refreshFilesList must have run at least once before them.
     */
    private Handler workHandler;

    /**
     * Bound to the main looper because it is created in onCreate; worker tasks post their adapter
     * updates through it.
     */
    private Handler mainHandler;

    /**
     * Pixel offset of the first visible list row, saved before a listing and restored after it in
     * list mode only.
     */
    private int savedListTop = 0;

    /**
     * Adapter position of the first visible list row, saved together with savedListTop.
     */
    private int pos = 0;

    /**
     * Makes the next context menu for an archive file use the niafiac menu instead of niafilc;
     * onItemClick sets it and onCreateContextMenu clears it once used.
     */
    private boolean contextFromSingleClick = false;

    HorizontalScrollView scrolltext;

    AdView adView;

    /**
     * The theme this instance was created with; onResume recreates the activity when the setting
     * has changed since.
     */
    private boolean darkTheme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, so the views are
        // inflated with it.
        darkTheme = SettingsActivity.isUseDarkTheme(this);
        if (darkTheme) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }

        super.onCreate(savedInstanceState);

        // Sets the private sHasPermanentMenuKey field of ViewConfiguration to false through
        // reflection, so the framework treats the device as having no hardware menu key. Any
        // failure, such as the field being absent, is ignored and the layout still loads.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
        setContentView(R.layout.fragment_file_manager);

        // A fresh instance starts outside any archive with no archive path.
        insideArchive = false;
        archive = null;
        currentArcPath = "";

        bookmarkHelper = new BookmarkHelper(this);

        confirmExit = false;

        copyClipBoard = new ArrayList<FileInfoEx>();
        moveClipBoard = new ArrayList<FileInfoEx>();
        selectedFileListForContext = new ArrayList<FileInfoEx>();

        mFiles = new ArrayList<FileInfoEx>();
        // Starts in the home folder from settings; the first listing comes from reloadList in
        // onResume.
        mDirectory = new File(SettingsActivity.getHomePath(this));

        mDirectoryButtons = (LinearLayout) findViewById(R.id.directory_buttons);
        scrolltext = (HorizontalScrollView) findViewById(R.id.scroll_text);
        currentPath = (TextView) findViewById(R.id.current_dir);

        listView = (ListView) findViewById(R.id.list_file_list);
        listingProgress = (ProgressBar) findViewById(R.id.listing_progress);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
        mainHandler = new Handler();
        acceptedFileExtensions = new String[]  {};


        gridView = (GridView) findViewById(R.id.grid_file_list);
        gridView.setOnItemClickListener(this);
        registerForContextMenu(gridView);

        // Must come before processIntent, because processIntent can lead to refreshFilesList,
        // which reads mAdapter.
        setAppropriateAdapter();

        Intent intent = getIntent();
        processIntent(intent);

        adView=(AdView)findViewById(R.id.adView);
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The Up arrow is handled as android.R.id.home in onOptionsItemSelected, which returns to
        // the home folder.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Handles two actions. ACTION_VIEW with a file or content URI opens that file as an archive.
     * OPEN_FOLDER with a file URI first leaves any open archive, then lists the target folder,
     * opens an archive file, or hands any other file to an outside app. Other actions are ignored.
     * It is called from onCreate, onNewIntent, breadcrumb taps, and search or bookmark results.
     */
    public void processIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                // A file URI already names a local path, so it is opened directly.
                if (scheme.equals("file")) {

                    String selectedPath = uri.getPath();
                    openContextForArchive(selectedPath, false);

                } else if (scheme.equals("content")) {
                    // A content URI has no usable path, so ContentHandlerTask turns it into a
                    // local file off the main thread first.
                    new ContentHandlerTask().execute(uri);
                }

            }
        } else if (action
                .equals("com.file.android.rar.andro.file.manager.rar.zip.twentyone.OPEN_FOLDER")) {
            Uri uri = intent.getData();
            if (uri != null) {
                if (uri.getScheme().equals("file")) {
                    // Closes the open archive before switching, so the later listing is of a
                    // device folder.
                    if (insideArchive) {
                        insideArchive = false;
                        if (archive != null) {
                            archive.close();
                        }
                        currentArcPath = "";
                    }

                    File f = new File(uri.getPath());
                    // A path that no longer exists does nothing.
                    if (f.exists() && f.isDirectory()) {
                        mDirectory = new File(uri.getPath());
                        reloadList();
                    } else if (f.exists()) {
                        FileInfoEx fex = new FileInfoEx(f);
                        if (fex.isArchive()) {
                            openContextForArchive(f.getAbsolutePath(), false);
                        } else {
                            openFileWithExternal(fex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a content URI into a local file and then opens that file as an archive. For
     * download-provider URIs it first looks for the same file in the public Downloads folder so
     * the data need not be copied. Otherwise it copies the stream into the temp folder. The result
     * is kept in localFileName.
     */
    private class ContentHandlerTask extends AsyncTask<Uri, String, Boolean> {
        File localFileName;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // Shown without a cancel option until onPostExecute dismisses it, so the user cannot
            // act while the file is being resolved.
            pd = new ProgressDialog(FileManagerActivity.this);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri uri = params[0];
            // Only URIs whose text contains the all_downloads path try the lookup in the Downloads
            // folder.
            if (uri.toString().contains("content://downloads/all_downloads")) {
                try {

                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                    ParcelFileDescriptor fileDesc = getContentResolver().openFileDescriptor(uri, "r");
                    // The size is a quick filter: only files in Downloads with exactly this length
                    // are compared byte for byte.
                    long fileSize = fileDesc.getStatSize();
                    fileDesc.close();
                    File[] downFiles = downloadDir.listFiles();
                    if (downFiles != null && downFiles.length > 0) {
                        for (File file : downFiles) {
                            if (file.length() == fileSize) {

                                InputStream is = getContentResolver().openInputStream(uri);
                                FileInputStream fis = new FileInputStream(file);

                                // The first file whose content matches is used in place, and no
                                // copy is made.
                                boolean same = Utils.contentEquals(is, fis);
                                is.close();
                                fis.close();
                                if (same) {
                                    localFileName = file;
                                    return true;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Used when no match is found, matching failed or the URI is not a download. The stream
            // is copied into the temp folder under "temp_" plus the current millis so each copy
            // gets a new name. onDestroy deletes the whole temp folder.
            try {
                localFileName = new File(Utils.getTempPath(FileManagerActivity.this) + "temp_" + System.currentTimeMillis());
                if (!localFileName.getParentFile().exists()) {
                    localFileName.getParentFile().mkdirs();
                }
                InputStream is = getContentResolver().openInputStream(uri);
                FileOutputStream fos = new FileOutputStream(localFileName);
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int read;
                while (true) {
                    read = is.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fos.write(buffer, 0, read);
                }
                fos.flush();
                fos.close();
                is.close();
                // A failure anywhere in the copy falls through to return false, which shows the
                // error toast.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed first, whether or not the file was resolved.
            pd.dismiss();
            if (result) {
                try {
                    String fileName = localFileName.getAbsolutePath();
                    // Opens the local file the same way as a file URI.
                    openContextForArchive(fileName, false);
                } catch (Exception ex) {
                    Toast.makeText(FileManagerActivity.this, R.string.error_txt, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(FileManagerActivity.this, R.string.error_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Chooses list or grid from settings, makes a fresh adapter for that view, unbinds and hides
     * the other view, and applies the fast-scroll setting. It runs in onCreate and on every
     * resume, so changed settings take effect when the user returns. The new adapter starts with
     * mFiles until the next listing replaces it.
     */
    private void setAppropriateAdapter() {
        if (SettingsActivity.isUsingListAdapter(this)) {
            mAdapter = new FileManagerListAdapter(FileManagerActivity.this);
            listView.setAdapter(mAdapter);

            // Unbinding the hidden view leaves only one view bound to mAdapter.
            gridView.setAdapter(null);
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            if (SettingsActivity.isUseFastScroll(this)) {
                listView.setFastScrollEnabled(true);
            } else {
                listView.setFastScrollEnabled(false);
            }
        } else {
            mAdapter = new FileManagerGridAdapter(FileManagerActivity.this);
            gridView.setAdapter(mAdapter);
            listView.setAdapter(null);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            if (SettingsActivity.isUseFastScroll(this)) {
                gridView.setFastScrollEnabled(true);
            } else {
                gridView.setFastScrollEnabled(false);
            }
        }

        mAdapter.setFileList(mFiles);
    }

    /**
     * Closes any open archive, moves mDirectory to the file's parent, lists that folder, and then
     * opens the file as an archive. directOpen is not read here.
     */
    public void openContextForArchive(String selectedPath, boolean directOpen) {
        if (insideArchive) {
            if (archive != null) {
                archive.close();
            }

            insideArchive = false;
            currentArcPath = "";
        }
        File selectedFile = new File(selectedPath);
        mDirectory = selectedFile.getParentFile();
        refreshFilesList();

        List<FileInfoEx> fexList = new ArrayList<FileInfoEx>();
        FileInfoEx newFile = new FileInfoEx();
        newFile.checked = false;
        newFile.dir = false;
        newFile.file = selectedFile;
        newFile.fileName = selectedFile.getName();
        newFile.lastModified = selectedFile.lastModified();
        newFile.size = selectedFile.length();
        fexList.add(newFile);

        if (1 == 0) {
            selectedFileListForContext = fexList;
            contextFromSingleClick = true;

            ArrayList<FileInfoEx> temp = new ArrayList<FileInfoEx>();

            File[] files = mDirectory.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (!f.isHidden() || SettingsActivity.isShowHiddenFiles(this)) {
                        FileInfoEx nf = new FileInfoEx();
                        nf.fileName = f.getName();
                        nf.dir = f.isDirectory();

                        nf.lastModified = f.lastModified();
                        nf.size = f.length();

                        nf.checked = false;
                        nf.file = f;

                        temp.add(nf);
                    }
                }

                Collections.sort(temp, new FileComparator(this));
            }
            if (mDirectory.getParent() != null) {
                FileInfoEx parentDir = new FileInfoEx();
                parentDir.fileName = "|^";
                parentDir.file = null;
                temp.add(0, parentDir);
            }

            mAdapter.setFileList(temp);
            mAdapter.notifyDataSetChanged();

            int pos = -1;

            for (int j = 0; j < temp.size(); j++) {
                System.out.println(temp.get(j).fileName + ", "
                        + newFile.fileName);
                if (temp.get(j).fileName.equals(newFile.fileName)) {
                    pos = j;
                    break;
                }
            }

            if (pos > 0) {
                View childView = null;
                if (SettingsActivity.isUsingListAdapter(this)) {
                    listView.setSelection(pos);
                    childView = listView.getChildAt(pos);
                } else {
                    gridView.setSelection(pos);
                    childView = gridView.getChildAt(pos);
                }
                openContextMenu(childView);
            }
        } else {
            // Runs after refreshFilesList, so the worker handler exists before the archive listing
            // is posted. Both tasks queue on the same thread, so the folder listing reaches the
            // adapter first and the archive entries replace it.
            openArchive(selectedFile);
        }
    }

    /**
     * The path is split on the separator. An absolute path starts with "/", so parts[0] is empty;
     * the loop starts at 1 and the root gets its own "/" button. For example, "/sdcard/Download"
     * splits to ["", "sdcard", "Download"], giving buttons "/", "sdcard", "Download" with tags
     * "/sdcard" and "/sdcard/Download"; a tap on one opens its tag as OPEN_FOLDER does. Inside an
     * archive the archive name and currentArcPath are appended. When currentArcPath is empty, the
     * trailing separator adds no button, because split drops trailing empty strings.
     */
    private void setDirectoryButtons(boolean insideArchive) {
        String[] parts = null;

        if (insideArchive == false) {
            // Outside an archive only the folder path is split.
            parts = mDirectory.getAbsolutePath().split(File.separator);
        } else {
            // Inside an archive the name from archive.getOnlyName and currentArcPath follow the
            // folder. For example, folder "/sdcard", archive name "a" and currentArcPath "x/y"
            // give "/sdcard/a/x/y".
            parts = (mDirectory.getAbsolutePath() + File.separator
                    + archive.getOnlyName() + File.separator + currentArcPath)
                    .split(File.separator);
        }
        mDirectoryButtons.removeAllViews();

        Button ib;
        // android.R.attr.buttonBarButtonStyle exists only from Honeycomb on, so older versions get
        // a plain Button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ib = new Button(this);
        } else {
            ib = new Button(this, null, android.R.attr.buttonBarButtonStyle);
        }

        ib.setText("/");
        ib.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mDirectoryButtons.addView(ib);

        String dir = "";
        for (int i = 1; i < parts.length; i++) {
            dir += "/" + parts[i];

            Button b;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                b = new Button(this);
            } else {
                b = new Button(this, null,
                        android.R.attr.buttonBarButtonStyle);
            }
            b.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            b.setText(parts[i]);

            b.setTag(dir);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tag past the archive's name is no real path, and its button does nothing.
                    File f = new File((String) v.getTag());
                    if (f.exists()) {
                        processIntent(new Intent(
                                "com.file.android.rar.andro.file.manager.rar.zip.twentyone.OPEN_FOLDER",
                                Uri.fromFile(f)));
                    }
                }
            });

            mDirectoryButtons.addView(b);

            // Scrolls to the right end 100 ms later rather than at once, so it runs after the
            // added buttons are laid out and the deepest folder is visible.
            scrolltext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrolltext.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            }, 100L);
        }
    }

    @Override
    protected void onPause() {
        // The ad view is paused and resumed along with the activity.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The theme is applied only in onCreate, so a changed setting needs recreate.
        if (darkTheme != SettingsActivity.isUseDarkTheme(this)) {
            recreate();
        }
        adView.resume();
        // Rebuilding the adapter and reloading here also gives the first listing after onCreate
        // and picks up files changed while the activity was away.
        setAppropriateAdapter();
        reloadList();
    }

    /**
     * Lists mDirectory. It leaves multi-select, saves the list scroll position, updates the path
     * text and breadcrumbs, and shows the progress bar. A worker task then collects the entries,
     * filters hidden files unless the setting allows them, sorts with FileComparator, and puts a
     * parent row at index 0 except at the root. On the main thread it then swaps the adapter list,
     * hides the progress bar, restores the scroll position, and refreshes the menu. The method is
     * synchronized on the activity, the same lock the archive listing task takes.
     */
    public synchronized void refreshFilesList() {
        // Created on first use and reused for every later task; onDestroy quits its looper.
        if (workThread == null) {
            workThread = new HandlerThread("handlerThread");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }
        // The new listing makes the old checks meaningless, so multi-select is turned off and the
        // menu rebuilt.
        if (mAdapter.getChoiceMode() == FileManagerAdapter.CHOICE_MODE_MULTIPLE) {
            mAdapter.setChoiceMode(FileManagerAdapter.CHOICE_MODE_NONE);
            supportInvalidateOptionsMenu();
        }

        // Only list mode saves and restores the scroll position; the grid starts at the top.
        if (mAdapter instanceof FileManagerListAdapter) {
            pos = listView.getFirstVisiblePosition();
            View firstVisibleView = listView.getChildAt(0);
            savedListTop = (firstVisibleView == null) ? 0 : firstVisibleView
                    .getTop();
        }

        currentPath.setText(mDirectory.getAbsolutePath());
        setDirectoryButtons(false);
        listingProgress.setVisibility(View.VISIBLE);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileInfoEx> temp = new ArrayList<FileInfoEx>();

                // mDirectory is read when the task runs, not when it is posted. listFiles returns
                // null for an unreadable folder, which leaves only the parent row.
                File[] files = mDirectory.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (!f.isHidden()
                                || SettingsActivity
                                .isShowHiddenFiles(FileManagerActivity.this)) {
                            FileInfoEx nf = new FileInfoEx();
                            nf.fileName = f.getName();
                            nf.dir = f.isDirectory();

                            nf.lastModified = f.lastModified();
                            nf.size = f.length();

                            nf.checked = false;
                            nf.file = f;

                            temp.add(nf);
                        }
                    }

                    // Sorting happens only when there were entries; the parent row is added after
                    // the sort so it stays first.
                    Collections.sort(temp, new FileComparator(
                            FileManagerActivity.this));
                }
                // At the root getParent is null and no parent row is added; onItemClick checks the
                // same condition before treating position 0 as "up".
                if (mDirectory.getParent() != null) {
                    FileInfoEx parentDir = new FileInfoEx();
                    parentDir.fileName = "|^";
                    parentDir.file = null;
                    temp.add(0, parentDir);
                }
                mainHandler.post(new Runnable() {
                    public void run() {
                        // The adapter is changed only on the main thread.
                        mAdapter.setFileList(temp);
                        mAdapter.notifyDataSetChanged();
                        listingProgress.setVisibility(View.GONE);

                        if (mAdapter instanceof FileManagerListAdapter) {
                            listView.setSelectionFromTop(pos,
                                    savedListTop);
                        }

                        supportInvalidateOptionsMenu();
                    }
                });

            }
        });

    }

    @Override
    public void onDestroy() {
        adView.destroy();
        if (workThread != null) {
            // Quitting the looper ends the worker thread; tasks still queued are dropped.
            workThread.getLooper().quit();
        }

        // The temp folder holds copies from ContentHandlerTask and entries extracted for opening.
        // It is deleted on a separate thread so onDestroy does not wait on the disk.
        final File tempDir = new File(Utils.getTempPath(this));
        if (tempDir.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteQuietly(tempDir);
                }
            }).start();
        }
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilding the menu counts as activity, so a pending "press BACK again" is cancelled.
        confirmExit = false;
        getMenuInflater().inflate(R.menu.activity_file_manager, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Paste is shown only while either clipboard holds items.
        MenuItem pasteItem = menu.findItem(R.id.menu_paste);
        if (copyClipBoard.size() == 0 && moveClipBoard.size() == 0) {
            pasteItem.setVisible(false);
        } else {
            pasteItem.setVisible(true);
        }

        MenuItem createItem = menu.findItem(R.id.menu_new_folder);
        // Inside an archive the same menu item adds files to the archive instead of creating a
        // folder or file.
        if (insideArchive) {
            createItem.setTitle("Add Files");
        } else {
            createItem.setTitle(R.string.menu_create_new);
        }

        MenuItem multiItem = menu.findItem(R.id.menu_selection);
        // With no multi-select the submenu is emptied, so the item acts as a plain switch.
        // supportInvalidateOptionsMenu runs onCreateOptionsMenu again, so the submenu items come
        // back once multi-select is on.
        if (mAdapter.getChoiceMode() == FileManagerAdapter.CHOICE_MODE_NONE) {

            multiItem.setIcon(R.drawable.ic_menu_selectall_holo_dark);
            multiItem.getSubMenu().clear();
        } else {

            multiItem.setIcon(R.drawable.ic_menu_selectall_holo);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up leaves any open archive and returns to the home folder from settings.
            case android.R.id.home:
                if (insideArchive) {
                    insideArchive = false;
                    archive.close();
                    archive = null;
                    currentArcPath = "";
                    mAdapter.setFileList(mFiles);
                    mAdapter.notifyDataSetChanged();
                }
                mDirectory = new File(SettingsActivity.getHomePath(this));
                reloadList();
                return true;

            case R.id.menu_search:
                Intent i = new Intent(FileManagerActivity.this, SearchActivity.class);
                i.putExtra("current_dir", mDirectory.getAbsolutePath());
                // The search screen starts from the current folder; its result is handled through
                // processIntent.
                startActivityForResult(i, REQUEST_SEARCH);
                break;
            // This item only turns multi-select on; menu_single_selection turns it off and clears
            // the checks.
            case R.id.menu_selection:
                if (mAdapter.getChoiceMode() == FileManagerAdapter.CHOICE_MODE_NONE) {
                    mAdapter.setChoiceMode(FileManagerAdapter.CHOICE_MODE_MULTIPLE);

                    Toast.makeText(this, "Multi selection on", Toast.LENGTH_LONG)
                            .show();

                    supportInvalidateOptionsMenu();
                }
                return true;

            // Turns multi-select off and drops every check.
            case R.id.menu_single_selection:
                mAdapter.setChoiceMode(FileManagerAdapter.CHOICE_MODE_NONE);
                mAdapter.clearSelection();
                supportInvalidateOptionsMenu();
                return true;

            case R.id.menu_select_all:
                mAdapter.selectAll();
                return true;
            case R.id.menu_deselect_all:
                mAdapter.clearSelection();
                return true;
            case R.id.menu_inverse_selection:
                mAdapter.invertSelection();
                return true;
            case R.id.menu_new_folder:
                if (!insideArchive) {
                    showNewFolderDialog();
                } else {
                    addFilesToArchive();
                }
                return true;
            case R.id.menu_refresh:
                reloadList();
                return true;
            case R.id.menu_paste:
                // Copies win when both clipboards hold items, and both are emptied afterwards
                // either way.
                copyMoveFiles(mDirectory);
                copyClipBoard.clear();
                moveClipBoard.clear();
                return true;
            case R.id.menu_bookmarks:
                Intent intent = new Intent(this, BookmarksActivity.class);
                startActivityForResult(intent, REQUEST_BOOKMARK);
                break;

            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;

        }
        // Search and bookmarks break out here after starting their screen, as do unknown items,
        // and all of them return false.
        return false;
    }

    /**
     * Opens the file picker at the home folder; onActivityResult with REQUEST_PICK_ARCHIVE_ADD
     * then compresses the chosen files into the open archive.
     */
    private void addFilesToArchive() {
        if (insideArchive) {
            Intent intent = new Intent(this, FilePickerActivity.class);
            intent.putExtra("file_path", SettingsActivity.getHomePath(this));
            intent.putExtra("activity_title", "Select files");
            startActivityForResult(intent, REQUEST_PICK_ARCHIVE_ADD);
        }
    }

    /**
     * Outside an archive it lists the folder and closes any stale archive. Inside with an archive
     * it clears the cached entries so they are read again, then lists them. Inside with no archive
     * it falls back to the folder listing.
     */
    public void reloadList() {
        if (!insideArchive) {
            refreshFilesList();
            if (archive != null) {
                archive.close();
                archive = null;
            }
        } else {
            if (archive != null) {
                archive.clearEntries();
                refreshArchiveFileList();
            } else {
                insideArchive = false;
                refreshFilesList();
            }
        }
    }

    /**
     * The index of the chosen option is passed to CreateNewDialog. The folder is listed again when
     * that dialog closes, whether or not anything was created.
     */
    private void showNewFolderDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_create_new)
                .setSingleChoiceItems(R.array.create_new_choice, 0,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                CreateNewDialog cnd = new CreateNewDialog(
                                        FileManagerActivity.this, mDirectory, which);
                                cnd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        FileManagerActivity.this.refreshFilesList();
                                    }
                                });
                                cnd.show();
                            }
                        }).show();
    }

    /**
     * Turns both lists into arrays, opens a new P7Zip on the destination path and compresses the
     * given files into it, then reloads. For example, "a.txt" compressed to 7z in "/sdcard" gives
     * the path "/sdcard/a.7z" with the switches "-t7z", "-w/sdcard" and the level from settings.
     * An IOException shows the error toast, and the reload happens either way.
     */
    public void compressFile(String arcPath, List<FileInfoEx> fexList,
                             List<String> switchList) {
        String[] incList = new String[fexList.size()];
        for (int i = 0; i < fexList.size(); i++) {
            incList[i] = fexList.get(i).file.getAbsolutePath();
        }
        String[] switches = new String[switchList.size()];
        for (int i = 0; i < switchList.size(); i++) {
            switches[i] = switchList.get(i);
        }
        try {
            P7Zip temp = new P7Zip(this, arcPath);
            temp.compressArchive(incList, switches);
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_txt, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        reloadList();
    }

    /**
     * insideArchive is set before the archive is built, because the listing task returns early
     * unless it is true. A failure to open sets it back and shows the error toast.
     */
    private void openArchive(File f) {
        insideArchive = true;
        try {
            archive = new P7Zip(this, f);
            refreshArchiveFileList();
        } catch (IOException e) {
            insideArchive = false;
            Toast.makeText(this, R.string.error_txt, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Extracts every entry of the archive file into destPath, or into the folder that
     * temp.getDestFolder returns when destPath is null. Errors are only printed, and the folder is
     * listed again either way.
     */
    private void extractFile(File f, String destPath) {
        try {
            P7Zip temp = new P7Zip(this, f);
            // For example, destPath "/sdcard/a" gives the single switch "-o/sdcard/a".
            String[] switches = new String[]{"-o" + (destPath == null ? temp.getDestFolder() : destPath)};
            temp.extractAll(null, switches);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        reloadList();
    }

    /**
     * The folder is listed again when the rename dialog closes, whether or not the name changed.
     */
    private void renameFile(File f) {
        RenameDialog rd = new RenameDialog(FileManagerActivity.this, f);
        rd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FileManagerActivity.this.refreshFilesList();
            }
        });
        rd.show();
    }

    /**
     * Copies win when both clipboards hold items; with both empty nothing happens.
     */
    private void copyMoveFiles(File dest) {
        if (copyClipBoard.size() > 0) {
            new CopyMoveDialog(this, copyClipBoard, dest,
                    false);

        } else if (moveClipBoard.size() > 0) {
            new CopyMoveDialog(this, moveClipBoard, dest,
                    true);
        }
    }

    /**
     * DeleteDialog gets the bare File of each item.
     */
    private void deleteFile(List<FileInfoEx> fexList) {
        List<File> fl = new ArrayList<File>();
        for (FileInfoEx fex : fexList) {
            fl.add(fex.file);
        }

        new DeleteDialog(FileManagerActivity.this, fl);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        processIntent(intent);
    }

    private void sendFile(FileInfoEx fex) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fex.file));
        i = Intent.createChooser(i, getString(R.string.send_menu));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Sending failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as sendFile, but all URIs go in one ACTION_SEND_MULTIPLE intent.
     */
    private void sendMultipleFile(List<FileInfoEx> fexList) {
        ArrayList<Uri> sendUri = new ArrayList<Uri>();
        for (FileInfoEx fex : fexList) {
            sendUri.add(Uri.fromFile(fex.file));
        }

        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setType("*/*");
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendUri);
        i = Intent.createChooser(i, getString(R.string.send_menu));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Sending failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Details are shown only for exactly one item; other counts do nothing.
     */
    private void showDetailsDialog(List<FileInfoEx> fexList) {
        if (fexList.size() == 1) {
            DetailsDialog dd = new DetailsDialog(FileManagerActivity.this,
                    fexList.get(0));
            dd.show();
        }
    }

    /**
     * Back goes up one level. Inside an archive it trims the last segment of currentArcPath, for
     * example "docs/img" to "docs" and then to "", and leaves the archive from its root. Outside,
     * it moves to the parent unless it is already at the home folder or the root. There, the first
     * press shows a toast and sets confirmExit, and the second falls through to super, which
     * finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (insideArchive) {
                if (currentArcPath.length() != 0) {
                    int lastInd = currentArcPath.lastIndexOf('/');
                    if (lastInd != -1) {
                        currentArcPath = currentArcPath.substring(0, lastInd);
                    } else {
                        currentArcPath = "";
                    }
                    refreshArchiveFileList();
                    return true;
                } else {
                    insideArchive = false;
                    archive.close();
                    mAdapter.setFileList(mFiles);
                    mAdapter.notifyDataSetChanged();
                    refreshFilesList();
                    return true;
                }
            } else {
                // The home check compares the exact absolute path string with the setting.
                if (mDirectory.getParentFile() != null
                        && !mDirectory.getAbsolutePath().equals(
                        SettingsActivity.getHomePath(this))) {
                    mDirectory = mDirectory.getParentFile();
                    refreshFilesList();
                    return true;

                } else {
                    if (!confirmExit) {
                        Toast.makeText(this, "Press BACK again to exit.",
                                Toast.LENGTH_SHORT).show();
                        confirmExit = true;
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves multi-select, shows breadcrumbs and the path including the archive, and queues the
     * reading of entries under currentArcPath. A parent row is always put first, so position 0
     * inside an archive goes up a level or leaves the archive.
     */
    private void refreshArchiveFileList() {
        if (mAdapter.getChoiceMode() == FileManagerAdapter.CHOICE_MODE_MULTIPLE) {
            mAdapter.setChoiceMode(FileManagerAdapter.CHOICE_MODE_NONE);
            supportInvalidateOptionsMenu();
        }

        setDirectoryButtons(true);
        currentPath.setText(mDirectory.getAbsolutePath() + File.separator
                + archive.getOnlyName() + File.separator + currentArcPath);
        // The archive is captured now, so the worker can tell whether it was closed or replaced
        // before the task ran.
        final P7Zip arc = archive;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same monitor as the synchronized refreshFilesList, so the two listings do not
                // overlap. The entries are read on the worker thread, unless the archive was left
                // or replaced while this waited, and the sorted list reaches the adapter on the
                // main thread.
                synchronized (FileManagerActivity.this) {
                    if (!insideArchive || arc != archive) {
                        return;
                    }
                    mArcFiles = arc.entries(currentArcPath);
                    Collections.sort(mArcFiles, new FileComparator(
                            FileManagerActivity.this));
                    FileInfoEx parentDir = new FileInfoEx();
                    parentDir.fileName = "|^";
                    parentDir.file = null;
                    mArcFiles.add(0, parentDir);
                    mainHandler.post(new Runnable() {
                        public void run() {
                            mAdapter.setFileList(mArcFiles);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        // The menu is rebuilt at once rather than after the listing, so the Add Files title
        // appears on entry.
        supportInvalidateOptionsMenu();
    }

    /**
     * Builds each entry's path inside the archive by putting currentArcPath in front of its name,
     * then extracts those entries with the given switches. For example, currentArcPath "docs" and
     * the names "a.txt" and "b" give "docs/a.txt" and "docs/b"; at the root no prefix is added.
     * Nothing happens outside an archive, and no reload follows.
     */
    private void extractSelectedFromArchive(List<FileInfoEx> selected,
                                            List<String> swList) {
        if (insideArchive) {
            String[] selectedStr = new String[selected.size()];
            String prefix = currentArcPath;
            if (prefix.length() != 0) {
                prefix += File.separator;
            }
            for (int i = 0; i < selected.size(); i++) {
                selectedStr[i] = prefix + selected.get(i).fileName;
            }
            String[] switches = new String[swList.size()];
            for (int i = 0; i < swList.size(); i++) {
                switches[i] = swList.get(i);
            }
            archive.extractAll(selectedStr, switches);
        }
    }

    /**
     * Same as the list version, for one entry name.
     */
    private void extractSelectedFromArchive(String selected, List<String> swList) {
        if (insideArchive) {
            String[] selectedStr = new String[1];
            String prefix = currentArcPath;
            if (prefix.length() != 0) {
                prefix += File.separator;
            }
            selectedStr[0] = prefix + selected;
            String[] switches = new String[swList.size()];
            for (int i = 0; i < swList.size(); i++) {
                switches[i] = swList.get(i);
            }
            archive.extractAll(selectedStr, switches);
        }
    }

    /**
     * Builds one entry path the same way but calls extractSingle rather than extractAll;
     * menu_open_from_archive uses it with the temp folder as destination.
     */
    private void extractSingleFromArchive(String selected, List<String> swList) {
        if (insideArchive) {
            String[] selectedStr = new String[1];
            String prefix = currentArcPath;
            if (prefix.length() != 0) {
                prefix += File.separator;
            }
            selectedStr[0] = prefix + selected;
            String[] switches = new String[swList.size()];
            for (int i = 0; i < swList.size(); i++) {
                switches[i] = swList.get(i);
            }
            archive.extractSingle(selectedStr, switches);
        }
    }

    /**
     * Builds entry paths as extractSelectedFromArchive does, deletes them from the archive, then
     * reloads, which clears the cached entries and reads them again.
     */
    private void deleteSelectedFromArchive(List<FileInfoEx> selected,
                                           List<String> swList) {
        if (insideArchive) {
            String[] selectedStr = new String[selected.size()];
            String prefix = currentArcPath;
            if (prefix.length() != 0) {
                prefix += File.separator;
            }
            for (int i = 0; i < selected.size(); i++) {
                selectedStr[i] = prefix + selected.get(i).fileName;
            }
            String[] switches = new String[swList.size()];
            for (int i = 0; i < swList.size(); i++) {
                switches[i] = swList.get(i);
            }
            archive.deleteSelected(selectedStr, switches);
            reloadList();
        }
    }

    private void openFileWithExternal(FileInfoEx fex) {
        File newFile = fex.file;
        if (fex.isArchive()) {
            openArchive(newFile);
        } else {
            String type = Utils.getMimeTypeForFile(fex);
            if (type == null) {
                type = "*/*";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.fromFile(newFile);
            intent.setDataAndType(data, type);
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "No activity found",
                        Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts the launcher's INSTALL_SHORTCUT with an OPEN_FOLDER intent for the file, using
     * the folder icon or the file's type icon. The toast is shown whether or not a launcher
     * accepts the request.
     */
    private void createShortcut(FileInfoEx fex) {
        Intent shortcutintent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutintent.putExtra("duplicate", false);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fex.fileName);

        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), fex.dir ? R.drawable.folder
                : fex.getIconForFile());
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        Intent itl = new Intent("com.file.android.rar.andro.file.manager.rar.zip.twentyone.OPEN_FOLDER");
        itl.setData(Uri.fromFile(fex.file));
        // CLEAR_TOP with SINGLE_TOP lets a running instance take the shortcut through onNewIntent
        // instead of stacking a new one.
        itl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutintent.putExtra("android.intent.extra.shortcut.INTENT", itl);
        sendBroadcast(shortcutintent);
        Toast.makeText(this, "Shortcut created", Toast.LENGTH_LONG).show();
    }

    private void bookmarkThisFile(final FileInfoEx fex) {
        // Checking and adding the bookmark run on the worker thread, behind any queued listings;
        // the toast is posted back to the main thread.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                String res;
                if (bookmarkHelper.isBookmark(fex)) {
                    res = "This " + (fex.dir ? "folder" : "file")
                            + " is already bookmarked";
                } else {
                    bookmarkHelper.addBookmark(fex);
                    res = "Bookmark added";
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FileManagerActivity.this, res,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Acts on the items that onCreateContextMenu stored. fexList keeps that list, so the
     * delete-from-archive confirmation uses the same items when its button is pressed later. The
     * menu is rebuilt after every action so Paste follows the clipboards.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final List<FileInfoEx> fexList = selectedFileListForContext;
        int count = fexList.size();
        if (fexList != null) {
            switch (item.getItemId()) {
                case R.id.menu_paste:
                    copyMoveFiles(mDirectory);
                    copyClipBoard.clear();
                    moveClipBoard.clear();
                    break;
                case R.id.menu_open:
                    // Opening acts only on a single item: files go to openFileWithExternal and
                    // folders are listed.
                    if (count == 1) {
                        FileInfoEx fex = fexList.get(0);

                        if (fex.file.isFile()) {
                            openFileWithExternal(fex);
                        } else {
                            mDirectory = fex.file;
                            refreshFilesList();
                        }
                    }
                    break;
                case R.id.menu_delete:
                    deleteFile(fexList);
                    break;

                case R.id.menu_compress_to_7z: {
                    // For example, one item "photo.jpg" in "/sdcard/Pics" gives
                    // "/sdcard/Pics/photo.7z", and several items there give
                    // "/sdcard/Pics/Pics.7z".
                    String arcPath = getDesiredArchiveName(fexList);
                    arcPath = mDirectory.getAbsolutePath()
                            + File.separator + arcPath + ".7z";

                    List<String> swList = new ArrayList<String>();
                    swList.add("-t7z");
                    // The working folder is the current folder, the same one the archive is
                    // written to.
                    swList.add("-w" + mDirectory.getAbsolutePath());
                    swList.add(SettingsActivity
                            .getDefaultCompressLevel(this));

                    compressFile(arcPath, fexList, swList);
                }
                break;
                case R.id.menu_compress_to_zip: {
                    String arcPath = getDesiredArchiveName(fexList);
                    arcPath = mDirectory.getAbsolutePath()
                            + File.separator + arcPath + ".zip";

                    List<String> swList = new ArrayList<String>();
                    swList.add("-tzip");
                    swList.add("-w" + mDirectory.getAbsolutePath());
                    swList.add(SettingsActivity
                            .getDefaultCompressLevel(this));

                    compressFile(arcPath, fexList, swList);
                }
                break;
                case R.id.menu_compress_to: {
                    // The dialog lets the user choose the name and options instead of using the
                    // defaults.
                    CreateArchiveDialog cad = new CreateArchiveDialog(
                            FileManagerActivity.this, mDirectory, fexList);
                    cad.show();
                }
                break;
                case R.id.menu_open_from_archive:
                    if (insideArchive) {
                        List<String> swList = new ArrayList<String>();
                        // Extracts the first selected entry into the temp folder; -aoa is the
                        // 7-Zip switch to overwrite existing files without asking.
                        swList.add("-o" + Utils.getTempPath(this));
                        swList.add("-aoa");

                        String filePath = fexList.get(0).fileName;
                        if (filePath != null) {
                            extractSingleFromArchive(filePath, swList);
                        }
                    }
                    break;
                case R.id.menu_extract_from_archive:
                    if (insideArchive) {

                        // The picker carries the archive name and, for a single item, that entry's
                        // name. With several items, onActivityResult uses the adapter's current
                        // selection instead.
                        String arcPath = archive.getName();

                        Intent intent = new Intent(this,
                                FilePickerActivity.class);
                        intent.putExtra("file_path",
                                SettingsActivity.getHomePath(this));
                        intent.putExtra("pick_directory", 1);
                        intent.putExtra("arc_src_path", arcPath);
                        intent.putExtra("pick_type", 1);
                        if (count == 1) {
                            intent.putExtra("selected_file_path",
                                    fexList.get(0).fileName);
                        }
                        startActivityForResult(intent,
                                REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE);
                    }
                    break;
                case R.id.menu_delete_from_archive: {

                    // Deletion waits for confirmation; "No" does nothing.
                    new AlertDialog.Builder(FileManagerActivity.this)
                            .setTitle("Confirm action")
                            .setMessage(
                                    "Do you really want to delete file(s) from archive?")
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            List<String> swList = new ArrayList<String>();
                                            swList.add("-w"
                                                    + mDirectory.getAbsolutePath());
                                            deleteSelectedFromArchive(fexList,
                                                    swList);
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                        }
                                    }).show();

                }
                break;
                case R.id.menu_cut:
                    // Cut stores its own copy of the list, so later changes to the selection do
                    // not change the clipboard.
                    moveClipBoard = new ArrayList<FileInfoEx>(fexList);
                    mAdapter.clearSelection();

                    Toast.makeText(
                            this,
                            getString(R.string.clipboard_message, count),
                            Toast.LENGTH_LONG).show();

                    break;

                case R.id.menu_copy:
                    copyClipBoard = new ArrayList<FileInfoEx>(fexList);
                    mAdapter.clearSelection();
                    Toast.makeText(
                            this,
                            getString(R.string.clipboard_message, count),
                            Toast.LENGTH_LONG).show();

                    break;

                case R.id.menu_send: {
                    // One item is sent with ACTION_SEND and several with ACTION_SEND_MULTIPLE;
                    // zero items send nothing.
                    if (count == 1) {
                        FileInfoEx fex = fexList.get(0);
                        sendFile(fex);
                    } else if (count > 1) {
                        sendMultipleFile(fexList);
                    }
                }
                break;
                case R.id.menu_open_archive:
                    if (count == 1) {
                        FileInfoEx fex = fexList.get(0);
                        openArchive(fex.file);
                    }
                    break;
                case R.id.menu_extract_here:
                    if (count == 1) {
                        FileInfoEx fex = fexList.get(0);
                        // A null destination lets extractFile use the archive's own destination
                        // folder.
                        extractFile(fex.file, null);
                    }
                    break;
                case R.id.menu_extract_to_folder:
                    if (count == 1) {
                        FileInfoEx fex = fexList.get(0);
                        // For example, "/sdcard/a.zip" in "/sdcard" is extracted to "/sdcard/a".
                        extractFile(fex.file, mDirectory + File.separator
                                + fex.getNameWithoutExt());
                    }
                    break;

                case R.id.menu_extract_to:
                    if (count == 1) {
                        // The full path of the archive goes to the picker and comes back as
                        // arc_src_path for extractFile.
                        String arcPath = fexList.get(0).file.getAbsolutePath();
                        Intent intent = new Intent(this,
                                FilePickerActivity.class);
                        intent.putExtra("file_path",
                                SettingsActivity.getHomePath(this));
                        intent.putExtra("pick_directory", 1);
                        intent.putExtra("pick_type", 1);
                        intent.putExtra("arc_src_path", arcPath);
                        startActivityForResult(intent,
                                REQUEST_PICK_EXTRACT_DIR);

                    }
                    break;
                case R.id.menu_rename:
                    if (count == 1) {
                        renameFile(fexList.get(0).file);
                    }
                    break;
                case R.id.menu_bookmark:
                    if (count == 1) {
                        FileInfoEx fex = fexList.get(0);
                        bookmarkThisFile(fex);
                    }
                    break;
                case R.id.menu_create_shortcut:
                    if (count == 1) {
                        createShortcut(fexList.get(0));
                    }
                    break;
                case R.id.menu_details:
                    showDetailsDialog(fexList);
                    break;

                default:
                    break;
            }
        }

        supportInvalidateOptionsMenu();
        return super.onContextItemSelected(item);
    }

    /**
     * Handles a tap. Position 0 below the root is the parent row and goes up, either to the parent
     * folder or one segment up inside the archive, leaving the archive from its root. In
     * multi-select a tap toggles the check. Otherwise folders are entered, archive files show the
     * context menu, and other files open in an outside app. Inside an archive, folders extend
     * currentArcPath and files show the context menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        confirmExit = false;
        // Inside an archive mDirectory is the archive's folder, which has a parent except at the
        // root.
        if (position == 0 && mDirectory.getParent() != null) {

            if (!insideArchive) {
                mDirectory = mDirectory.getParentFile();
                refreshFilesList();
            } else {
                if (currentArcPath.length() != 0) {
                    int lastInd = currentArcPath.lastIndexOf('/');
                    if (lastInd != -1) {
                        currentArcPath = currentArcPath.substring(0, lastInd);
                    } else {
                        currentArcPath = "";
                    }
                    refreshArchiveFileList();
                } else {
                    insideArchive = false;
                    archive.close();
                    mAdapter.setFileList(mFiles);
                    mAdapter.notifyDataSetChanged();
                    refreshFilesList();
                }
            }

        } else if (mAdapter.getChoiceMode() == FileManagerAdapter.CHOICE_MODE_MULTIPLE) {
            mAdapter.togglePosition(position);
        } else {
            List<FileInfoEx> fexList = new ArrayList<FileInfoEx>();

            FileInfoEx newFile = (FileInfoEx) mAdapter.getItem(position);
            fexList.add(newFile);
            if (!insideArchive) {
                if (!newFile.dir) {
                    if (newFile.isArchive()) {
                        // Makes onCreateContextMenu pick the niafiac menu for this archive.
                        contextFromSingleClick = true;
                        openContextMenu(view);
                    } else {
                        openFileWithExternal(newFile);
                    }

                } else {
                    mDirectory = newFile.file;
                    refreshFilesList();
                }
            } else {
                if (newFile.dir) {
                    if (currentArcPath.length() != 0) {
                        // For example, "" plus "docs" gives "docs", and then "docs" plus "img"
                        // gives "docs/img".
                        currentArcPath += File.separator + newFile.fileName;
                    } else {
                        currentArcPath += newFile.fileName;
                    }
                    refreshArchiveFileList();
                } else {

                    openContextMenu(view);
                }
            }
        }
    }

    /**
     * One item gives its name without extension, and several give the current folder's name. For
     * example, ["a.txt"] gives "a"; two items in "/sdcard/Pics" give "Pics".
     */
    public String getDesiredArchiveName(List<FileInfoEx> fexList) {
        return (fexList.size() == 1) ? fexList.get(0).getNameWithoutExt()
                : mDirectory.getName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for every request.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_EXTRACT_DIR: {
                    String selectedPath = data.getStringExtra("file_path");
                    String arcPath = data.getStringExtra("arc_src_path");
                    extractFile(new File(arcPath), selectedPath);
                }
                break;
                // A single named entry is extracted when the picker returned one; otherwise the
                // entries checked in the adapter are extracted. Both use the chosen folder as the
                // -o destination.
                case REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE: {
                    String selectedPath = data.getStringExtra("file_path");

                    String selectedFilePath = null;

                    if (data.hasExtra("selected_file_path")) {
                        selectedFilePath = data.getStringExtra("selected_file_path");
                    }
                    if (insideArchive) {
                        List<String> swList = new ArrayList<String>();
                        swList.add("-o" + selectedPath);

                        if (selectedFilePath != null) {
                            extractSelectedFromArchive(selectedFilePath, swList);
                            break;
                        }

                        List<FileInfoEx> fexList = mAdapter.getSelectedItemsInfo();
                        extractSelectedFromArchive(fexList, swList);
                    }
                }
                break;
                // Adds the picked files by absolute path with the current folder as the working
                // folder; no reload is done here.
                case REQUEST_PICK_ARCHIVE_ADD: {
                    if (insideArchive) {
                        ArrayList<String> selectedItems = data
                                .getStringArrayListExtra("selected_files");
                        String[] strList = selectedItems
                                .toArray(new String[selectedItems.size()]);

                        String[] swList = new String[]{"-w"
                                + mDirectory.getAbsolutePath()};

                        archive.compressArchive(strList, swList);
                    }
                }
                break;
                // Both screens return an intent that processIntent handles like any other incoming
                // intent.
                case REQUEST_SEARCH:
                case REQUEST_BOOKMARK: {
                    processIntent(data);
                }
                break;
            }
        }
    }

    public boolean isInsideArchive() {
        return insideArchive;
    }

    /**
     * Builds the long-press menu and stores its target items in selectedFileListForContext. The
     * parent row gets no menu except at the root. In multi-select the pressed item is checked and
     * all checked items become the target; an empty result shows no menu. Otherwise the pressed
     * item alone is the target, and the menu resource depends on whether it is a folder, an
     * archive or another file, with one resource for anything inside an archive.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        confirmExit = false;

        if (mDirectory.getParent() == null || position != 0) {
            if (mAdapter.getChoiceMode() == FileManagerAdapter.CHOICE_MODE_MULTIPLE) {

                mAdapter.checkPosition(position);

                selectedFileListForContext.clear();
                // The adapter's list of checked items replaces the stored list rather than filling
                // it.
                selectedFileListForContext = mAdapter.getSelectedItemsInfo();

                if (!selectedFileListForContext.isEmpty()) {
                    if (insideArchive == false) {
                        inflater.inflate(R.menu.context_new_mnialc_menu, menu);
                        configureContextMenu(menu, selectedFileListForContext);
                    } else {
                        inflater.inflate(R.menu.context_new_iaffilc_menu, menu);
                        configureContextMenu(menu, selectedFileListForContext);
                    }
                }
            } else {

                selectedFileListForContext.clear();

                FileInfoEx fex = ((FileInfoEx) mAdapter.getItem(position));
                selectedFileListForContext.add(fex);


                if (insideArchive == false) {

                    if (fex.dir) {
                        inflater.inflate(R.menu.context_new_niaflc_menu, menu);
                        configureContextMenu(menu, selectedFileListForContext);
                    } else if (fex.isArchive()) {

                        // A tap in onItemClick leads here with the flag set; it is cleared so a
                        // later long press gets the niafilc menu.
                        if (contextFromSingleClick == true) {
                            contextFromSingleClick = false;
                            inflater.inflate(R.menu.context_new_niafiac_menu,
                                    menu);
                            configureContextMenu(menu,
                                    selectedFileListForContext);
                        } else {
                            inflater.inflate(R.menu.context_new_niafilc_menu,
                                    menu);
                            configureContextMenu(menu,
                                    selectedFileListForContext);
                        }
                    } else {
                        inflater.inflate(R.menu.context_new_niafilc_menu, menu);
                        configureContextMenu(menu, selectedFileListForContext);
                    }
                } else {
                    inflater.inflate(R.menu.context_new_iaffilc_menu, menu);
                    configureContextMenu(menu, selectedFileListForContext);
                }
            }
        }

    }

    /**
     * Sets the header and puts the archive name in the compress and extract titles. Items absent
     * from the chosen menu resource are skipped by the null checks.
     */
    private void configureContextMenu(ContextMenu menu, List<FileInfoEx> fexList) {
        menu.setHeaderTitle(R.string.select_option);

        String arcName = getDesiredArchiveName(fexList);

        MenuItem item = menu.findItem(R.id.menu_compress_to_7z);
        if (item != null) {
            item.setTitle(getString(R.string.compress_to_7z_menu, arcName));
        }

        item = menu.findItem(R.id.menu_compress_to_zip);
        if (item != null) {
            item.setTitle(getString(R.string.compress_to_zip_menu, arcName));
        }

        item = menu.findItem(R.id.menu_extract_to_folder);
        if (item != null) {
            item.setTitle(getString(R.string.extract_to_folder_menu, arcName));
        }

        // "Open from archive" stays only for exactly one entry that is not a folder.
        if (insideArchive
                && menu.findItem(R.id.menu_open_from_archive) != null
                && (fexList.size() != 1 || fexList.get(0).dir)) {
            menu.removeItem(R.id.menu_open_from_archive);
        }

        // Paste is removed while both clipboards are empty.
        if (copyClipBoard.size() == 0 && moveClipBoard.size() == 0) {
            if (menu.findItem(R.id.menu_paste) != null) {
                menu.removeItem(R.id.menu_paste);
            }
        }
    }

}
