/*
 * Shows the saved bookmarks in a list and lets the user open or delete them. Loading and deleting
 * run on a private HandlerThread through workHandler. Each result is posted back through
 * mainHandler, which first checks that the fragment is still attached and only then touches the
 * adapter, the progress bar or toasts. Opening a plain file launches an external viewer, while
 * opening a folder or archive hands its file URI back to the calling activity as a RESULT_OK
 * result and closes the screen. A bookmark whose target no longer exists prompts a dialog offering
 * to remove it.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.FileComparator;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.Utils;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter.FileManagerListAdapter;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class BookmarksFragment extends Fragment implements AdapterView.OnItemClickListener {

    private BookmarkHelper bookmarkHelper;

    private List<FileInfoEx> bookmarks;

    private FileManagerAdapter mAdapter;
    private ProgressBar progressBar;
    private HandlerThread workThread;
    private ListView bookmarkList;

    /**
     * Created on the main thread in onActivityCreated, so it posts to the main looper; the worker
     * tasks use it for all UI work.
     */
    private Handler mainHandler;


    /**
     * Bound to workThread's looper and created in refreshBookmarks, which onViewCreated calls;
     * deleteBookmark relies on that having happened.
     */
    private Handler workHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarkHelper = new BookmarkHelper(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainHandler = new Handler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bookmarkList = (ListView) getView().findViewById(R.id.list_bookmark_list);
        // The ListView shows the empty view on its own whenever the adapter has no items.
        bookmarkList.setEmptyView(getView().findViewById(R.id.bookmark_empty));
        progressBar = (ProgressBar) getView().findViewById(R.id.listing_progress);
        mAdapter = new FileManagerListAdapter(getActivity());
        bookmarkList.setAdapter(mAdapter);

        // Long-pressing a row opens the bookmark context menu handled in onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(bookmarkList);

        bookmarkList.setOnItemClickListener(this);

        refreshBookmarks();

    }

    private void refreshBookmarks() {
        // The worker thread is started on the first refresh and reused for later work; onDestroy
        // quits its looper.
        if (workThread == null) {
            workThread = new HandlerThread("handlerThread");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }

        progressBar.setVisibility(View.VISIBLE);
        workHandler.post(new Runnable() {
            @Override
            public void run() {

                // The fragment may have been detached while the task waited in the queue;
                // getActivity() is needed both as proof that it is attached and as the context for
                // FileComparator.
                if (getActivity() == null) {
                    return;
                }

                // The database is read and sorted off the main thread; the list reaches the
                // adapter only in the main-thread task below.
                bookmarks = bookmarkHelper.getAllBookmarks();
                Collections.sort(bookmarks, new FileComparator(getActivity()));

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again because the fragment can be detached between the two
                        // posts.
                        if (getActivity() == null) {
                            return;
                        }

                        mAdapter.setFileList(bookmarks);
                        mAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workThread != null) {

            // Quitting the looper stops the worker thread, and any load or delete still queued on
            // it is discarded.
            workThread.getLooper().quit();

        }

    }

    private void openFileWithExternal(FileInfoEx fex) {
        File newFile = fex.file;
        String type = Utils.getMimeTypeForFile(fex);
        if (type == null) type = "*/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(newFile);
        intent.setDataAndType(data, type);
        try {

            // If no installed app can handle the intent, startActivity throws and a toast is shown
            // instead.
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "No activity found", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FileInfoEx fex = (FileInfoEx) (mAdapter.getItem(position));
        openBookmark(fex);

    }

    private void openBookmark(final FileInfoEx fex) {

        // An existing plain file opens in an external app. A folder or archive is sent back to the
        // caller as the data URI of an OPEN_FOLDER intent with RESULT_OK, and then this screen
        // finishes.
        if (fex.file.exists()) {
            if (!fex.dir && !fex.isArchive()) {
                openFileWithExternal(fex);
            } else {
                Intent i = new Intent("com.file.android.rar.andro.file.manager.rar.zip.twentyone.OPEN_FOLDER");
                Uri uri = Uri.fromFile(fex.file);
                i.setData(uri);
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();

            }
        } else {
            // Ask to remove bookmark

            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
            confirmDialog.setTitle(R.string.error_txt);
            // The message says 'folder' or 'file' according to the dir flag; Yes deletes the
            // bookmark and No only dismisses the dialog.
            confirmDialog.setMessage("The " + (fex.dir ? "folder" : "file") + " does not exists. Do you want to remove the bookmark?");
            confirmDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    deleteBookmark(fex);
                }
            });

            confirmDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            confirmDialog.show();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.bookmark_context, menu);
        menu.setHeaderTitle(R.string.select_option);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row that was long-pressed and indexes the adapter's current list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        FileInfoEx selectedInfo = (FileInfoEx) mAdapter.getItem(info.position);

        switch (item.getItemId()) {

            case R.id.menu_delete:
                deleteBookmark(selectedInfo);
                return true;

            case R.id.menu_open:
                openBookmark(selectedInfo);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void deleteBookmark(final FileInfoEx fex) {
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                // The delete is confirmed by querying the path again, since
                // BookmarkHelper.deleteBookmark returns nothing.
                bookmarkHelper.deleteBookmark(fex);
                final boolean success = !bookmarkHelper.isBookmark(fex);

                // Adapter changes, toasts and notifyDataSetChanged must run on the main thread,
                // and only while the fragment is still attached.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        // Only a confirmed delete removes the item from the adapter; otherwise the
                        // list stays as it is and a failure toast is shown.
                        if (success) {
                            mAdapter.removeItem(fex);
                            Toast.makeText(getActivity(), "Bookmark deleted", Toast.LENGTH_SHORT)
                                    .show();
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), "Operation failed",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        });
    }
}
