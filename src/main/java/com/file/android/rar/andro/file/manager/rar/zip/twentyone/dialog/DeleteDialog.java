/*
 * Deletes a list of files and folders after the user confirms, showing the current item and an
 * overall percentage. The constructor builds the progress dialog but shows only a Yes/No
 * confirmation. Yes starts DeleteTask, whose onPreExecute is what shows this dialog. The task
 * first counts the plain files under every item to get total, then deletes each item recursively
 * through deleteQuietly, cleanDirectory, forceDelete and deleteDirectory, which share the counters
 * currentLength and success. Stop only sets a flag that the background loop reads, and Done
 * appears once onPostExecute swaps the buttons.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class DeleteDialog extends Dialog implements View.OnClickListener {
	private TextView deleteProgressText;
	private TextView totalProgressTV;
	private List<File> fileList;
	private FileManagerActivity activity;
	private Button doneButton, stopButton;
	private boolean cancelTask;
	private ProgressBar totalProgress;
	/**
	 * success and total are written by DeleteTask and read in onPostExecute for the summary; both
	 * count plain files only, never folders.
	 */
	private int success,  total;

	public DeleteDialog(Context context, List<File> fileList) {
		super(context);
		// The context must be a FileManagerActivity or this cast throws ClassCastException; the
		// activity is needed later for settings lookups and refreshFilesList.
		this.activity = (FileManagerActivity) context;
		this.fileList = fileList;
		
		setTitle("Delete");
		setCancelable(false);
		setContentView(R.layout.dialog_file_delete);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		deleteProgressText = (TextView) findViewById(R.id.delete_progress_file);
		totalProgressTV = (TextView) findViewById(R.id.total_progress_text);
		doneButton = (Button) findViewById(R.id.dialogButtonOK);
		doneButton.setOnClickListener(this);
		this.stopButton = (Button) findViewById(R.id.dialogButtonCancel);
		this.stopButton.setOnClickListener(this);
		cancelTask = false;
		totalProgress = (ProgressBar) findViewById(R.id.total_progress);
		
		// The message names a single item or gives the count, for example "3 files."; pressing No
		// leaves the progress dialog built but never shown, so nothing is deleted.
		new AlertDialog.Builder(context)
		.setTitle("Confirm action")
		.setMessage("Do you really want to delete "+ (fileList.size()==1? fileList.get(0).getName(): fileList.size()+" files.") + "?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeleteTask delTask = new DeleteTask();
				delTask.execute();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		})
		.show();
	}
	
	@Override
	public void onClick(View v) {
		// While this dialog is on screen, Done is hidden until onPostExecute, so dismissing here
		// does not cut a deletion short.
		if(v.getId() == R.id.dialogButtonOK) {
			dismiss();
			// The hint is offered only when auto-close is off and the "auto_close_show_hint"
			// preference, true by default, is still set.
			if(!SettingsActivity.isAutoCloseDialogs(activity)) {
				if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_close_show_hint", true)) {
					Utils.showDialogToUser(activity);
				}
			}
		}
		else if(v.getId() == R.id.dialogButtonCancel) {
			// Nothing is interrupted here; the flag only takes effect when the background loop
			// next checks it.
			cancelTask = true;
		}
	}
	
	private class DeleteTask extends AsyncTask<String, String, Boolean> {
		private int delLength, currentLength;

		public DeleteTask() {
			// Resets the shared counter so the summary counts only this run.
			success = 0;
		}
		
		@Override
		protected void onPreExecute() {
			doneButton.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			// Both counters start at zero on each run; delLength becomes the divisor for every
			// percentage.
			currentLength = 0;
			delLength = 0;
			show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// values[0] is status text and values[1] a percentage string; callers pass null for
			// whichever part should stay unchanged.
			if(deleteProgressText != null && values[0] != null) {
				deleteProgressText.setText(values[0]);
			}
			if((totalProgress != null && totalProgressTV != null) && values[1] != null) {
				int progress = Integer.parseInt(values[1]);
				totalProgress.setProgress(progress);
				totalProgressTV.setText(progress + "%");
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			if(fileList == null)	return false;
			//Computing total files
			publishProgress("Preparing...", null);
			for(File f: fileList) {
				// An item that is missing or fails to count is logged and adds nothing; for
				// example, a folder holding 3 files plus one loose file gives delLength 4.
				try {
					delLength += countOf(f);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			total = delLength;
			
			//Deleting files
			boolean done = true;
			for(File f: fileList) {
				// Stop ends the work before the next item; the one in hand is finished.
				if(cancelTask) break;
				// &= keeps done false once any item fails, but the remaining items are still
				// deleted.
				done &=deleteQuietly(f);
			}
			return done;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			stopButton.setVisibility(View.INVISIBLE);
			doneButton.setVisibility(View.VISIBLE);
			// The bar is forced to 100% even after Stop or failures; the text gives the real
			// counts.
			totalProgress.setProgress(100);
			totalProgressTV.setText("100%");
			if(deleteProgressText != null) {
				deleteProgressText.setText(String.format("Successfully deleted %d of %d file(s).", success, total));
			}
			// With auto-close on, the dialog closes at once, so the same summary is shown as a
			// toast instead.
			if(SettingsActivity.isAutoCloseDialogs(activity)) {
				dismiss();
				Toast.makeText(activity, String.format("Successfully deleted %d of %d file(s).", success, total), Toast.LENGTH_LONG).show();
			}
			activity.refreshFilesList();
		}
		
		/**
		 * A folder is emptied first and then removed; errors from cleanDirectory are swallowed, so
		 * delete() still runs and simply returns false if anything is left. Only a plain top-level
		 * file updates success and the percentage here; files inside folders are counted in
		 * forceDelete.
		 */
		public boolean deleteQuietly(File file) {
	        if (file == null) {
	            return false;
	        }
	        // This local shadows the dialog's counter, which is why DeleteDialog.this.success is
	        // used below.
	        boolean success = false;
	        try {
	            if (file.isDirectory()) {
	            	cleanDirectory(file);
	            	publishProgress("Deleting Folder - " + file.getAbsolutePath(), null);
	            }
	            else {
	            	publishProgress("Deleting File - " + file.getName() + "\nFrom" +  file.getParent(), null);
	            }
	        } catch (Exception e) {
	        	
	        }
	
	        try {
	            if(file.isDirectory()) {
	            	success = file.delete();
	            } 
	            else {
	            	success = file.delete();
	            	if(success) {
	            		DeleteDialog.this.success++;
	            	}
	            	currentLength++;
	            	// Example: with delLength 4 and currentLength 2, the ratio is (2/4)*100 = 50;
	            	// dividing as double keeps integer division from truncating it to 0.
	            	int ratio = (int) (((double) currentLength / delLength) * 100);
	            	publishProgress(null, ratio + "");
	            }
	        } catch (Exception e) {
	        	success = false;
	        }
	        return success;
	    }

		public void cleanDirectory(File directory) throws IOException {
	        if (!directory.exists()) {
	            String message = directory + " does not exist";
	            throw new IllegalArgumentException(message);
	        }

	        if (!directory.isDirectory()) {
	            String message = directory + " is not a directory";
	            throw new IllegalArgumentException(message);
	        }

	        File[] files = directory.listFiles();
	        if (files == null) {  // null if security restricted
	            throw new IOException("Failed to list contents of " + directory);
	        }

	        // Every child is tried even after a failure; only the last IOException is kept and
	        // rethrown after the loop.
	        IOException exception = null;
	        for (File file : files) {
	            try {
	                forceDelete(file);
	            } catch (IOException ioe) {
	                exception = ioe;
	            }
	        }

	        if (null != exception) {
	            throw exception;
	        }
	    }
		
		public void forceDelete(File file) throws IOException {
	        if (file.isDirectory()) {
	            deleteDirectory(file);
	        } else {
	            // Existence is read before delete() so that a failure can be told apart: a missing
	            // file gives FileNotFoundException, anything else an IOException.
	            boolean filePresent = file.exists();
	            // currentLength advances before the delete, so files that fail to delete still
	            // move the bar.
	            currentLength++;
	            publishProgress("Deleting File - " + file.getName() + "\nFrom" +  file.getParent(), null);
	            if (!file.delete()) {
	                if (!filePresent){
	                    throw new FileNotFoundException("File does not exist: " + file);
	                }
	                String message =
	                    "Unable to delete file: " + file;
	                throw new IOException(message);
	            }
	            // This is the dialog's counter, since DeleteTask has no field of that name.
	            success++;
	            int ratio = (int) (((double) currentLength / delLength) * 100);
            	publishProgress(null, ratio + "");
	        }
	    }

		public void deleteDirectory(File directory) throws IOException {
	        // A folder that is already gone returns quietly without an error.
	        if (!directory.exists()) {
	            return;
	        }

	        // A folder that FileUtils.isSymlink reports as a link is not emptied, so only the link
	        // is removed and the files it points to are kept.
	        if (!FileUtils.isSymlink(directory)) {
	        	cleanDirectory(directory);
	        }
	        
	        publishProgress("Deleting Folder - " + directory.getAbsolutePath(), null);
	        if (!directory.delete()) {
	            String message =
	                "Unable to delete directory " + directory + ".";
	            throw new IOException(message);
	        }
	    }
		
		/**
		 * Returns the number of plain files under file: 1 for a file, or the recursive sum for a
		 * folder, which adds nothing itself. A missing path throws IllegalArgumentException.
		 */
		public long countOf(File file) {
	        if (!file.exists()) {
	            String message = file + " does not exist";
	            throw new IllegalArgumentException(message);
	        }

	        long size;
	        if (file.isDirectory()) {
	            size = countOfDirectory(file);
	        } else {
	            size = 1;
	        }
	        return size;
	    }

	    public long countOfDirectory(File directory) {
	        File[] files = directory.listFiles();
	        long size = 0;
	        if (files == null) {  // null if security restricted
	            // A folder whose contents cannot be listed contributes 0 files.
	            return 0L;
	        }
	        for (File file : files) {
	        	// A child that vanishes between listing and counting throws from countOf and is
	        	// skipped.
	        	try {
	        		size += countOf(file);
	                // A negative sum means the long overflowed, so the loop stops there.
	                if (size < 0) {
	                    break;
	                }
	            }
	        	catch(Exception e) {
	        		
	        	}        			
	        }
	        return size;
	    }
	}
}
