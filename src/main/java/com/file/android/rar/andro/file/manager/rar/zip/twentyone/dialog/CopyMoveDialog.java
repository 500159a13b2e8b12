/*
 * Runs the paste on an AsyncTask started from the constructor. onPreExecute shows the dialog with
 * only Stop visible; the background loop then handles one item at a time, reporting its name and a
 * percentage. onPostExecute swaps Stop for Done, writes the tally and asks the activity to relist.
 * The cancelTask flag is the state shared between the Stop button and the loop.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.FileManagerActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.FileUtils;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.SettingsActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.Utils;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pastes: copies or moves the items, folders with their contents, into dest as soon as it is
 * made, with the progress layout of DeleteDialog. An item whose name dest already holds, or a
 * folder pasted into itself, is skipped and counted as not done.
 */
public class CopyMoveDialog extends Dialog implements View.OnClickListener {
	private TextView progressText;
	private TextView totalProgressTV;
	private ProgressBar totalProgress;
	private Button doneButton, stopButton;
	private FileManagerActivity activity;
	private List<FileInfoEx> items;
	private File dest;
	private boolean move;
	private boolean cancelTask;

	public CopyMoveDialog(Context context, List<FileInfoEx> items, File dest, boolean move) {
		super(context);
		// The context must be a FileManagerActivity, or the cast fails. The activity is used for
		// settings and for the final refresh.
		this.activity = (FileManagerActivity) context;
		// A private copy, so later changes to the caller's list alter neither the loop nor the
		// total in the final message.
		this.items = new ArrayList<FileInfoEx>(items);
		this.dest = dest;
		this.move = move;

		setTitle(move ? "Move" : "Copy");
		setCancelable(false);
		setContentView(R.layout.dialog_file_delete);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		progressText = (TextView) findViewById(R.id.delete_progress_file);
		totalProgressTV = (TextView) findViewById(R.id.total_progress_text);
		totalProgress = (ProgressBar) findViewById(R.id.total_progress);
		doneButton = (Button) findViewById(R.id.dialogButtonOK);
		doneButton.setOnClickListener(this);
		stopButton = (Button) findViewById(R.id.dialogButtonCancel);
		stopButton.setOnClickListener(this);

		new CopyMoveTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialogButtonOK) {
			dismiss();
			// The hint shows only after a manual close, and only while auto_close_show_hint is
			// unset or true.
			if (!SettingsActivity.isAutoCloseDialogs(activity)
					&& PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_close_show_hint", true)) {
				Utils.showDialogToUser(activity);
			}
		} else if (v.getId() == R.id.dialogButtonCancel) {
			// Stops before the next item; the one in hand is finished.
			cancelTask = true;
		}
	}

	private class CopyMoveTask extends AsyncTask<Void, String, Integer> {

		@Override
		protected void onPreExecute() {
			doneButton.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			progressText.setText(values[0]);
			int progress = Integer.parseInt(values[1]);
			totalProgress.setProgress(progress);
			totalProgressTV.setText(progress + "%");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int done = 0;
			for (int i = 0; i < items.size() && !cancelTask; i++) {
				File src = items.get(i).file;
				// The percentage counts items started, not bytes. With 4 items it reads 0, 25, 50
				// and 75, and onPostExecute sets 100.
				publishProgress((move ? "Moving - " : "Copying - ") + src.getName(), (i * 100 / items.size()) + "");
				File target = new File(dest, src.getName());
				// The separator is appended to both paths to avoid prefix clashes. Pasting /a/b
				// into /a/b/c, or into /a/b itself, is refused, while pasting /a/b into /a/bc is
				// not.
				boolean intoItself = (dest.getAbsolutePath() + File.separator).startsWith(src.getAbsolutePath() + File.separator);
				if (target.exists() || intoItself) continue;
				try {
					if (move) {
						// With false, the destination folder is not created, so a missing dest
						// makes the call throw and the item stays uncounted.
						FileUtils.moveToDirectory(src, dest, false);
					} else if (src.isDirectory()) {
						FileUtils.copyDirectoryToDirectory(src, dest);
					} else {
						FileUtils.copyFileToDirectory(src, dest);
					}
					done++;
				} catch (Exception e) {
					// A failure is logged and the loop moves on to the next item.
					e.printStackTrace();
				}
			}
			return done;
		}

		@Override
		protected void onPostExecute(Integer done) {
			stopButton.setVisibility(View.INVISIBLE);
			doneButton.setVisibility(View.VISIBLE);
			totalProgress.setProgress(100);
			totalProgressTV.setText("100%");
			// Skipped, failed and never-started items all count against the total. For example, 3
			// items with one name clash give "copied 2 of 3".
			String message = String.format("Successfully %s %d of %d file(s).", move ? "moved" : "copied", done, items.size());
			progressText.setText(message);
			if (SettingsActivity.isAutoCloseDialogs(activity)) {
				dismiss();
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
			// Runs on every finish, cancelled or not, so the list shows whatever was pasted.
			activity.refreshFilesList();
		}
	}
}
