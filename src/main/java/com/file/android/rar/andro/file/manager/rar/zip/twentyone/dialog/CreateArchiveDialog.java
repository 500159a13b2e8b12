/*
 * Collects the archive settings from a text field and two spinners. On OK, it turns them into a
 * target path plus a list of switches for FileManagerActivity.compressFile. The level spinner's
 * positions index levelValues, so the two lists built in the constructor must stay in the same
 * order.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.FileManagerActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.SettingsActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "Compress to…": asks the archive name, its format and compression level, then has the
 * FileManagerActivity that opened it write the archive into folder from items.
 */
public class CreateArchiveDialog extends Dialog implements View.OnClickListener {
	private FileManagerActivity activity;
	private File folder;
	private List<FileInfoEx> items;
	private EditText nameText;
	private Spinner formatSpinner, levelSpinner;
	/**
	 * Switch strings, in the level spinner's display order.
	 */
	private List<String> levelValues;

	public CreateArchiveDialog(Context context, File folder, List<FileInfoEx> items) {
		super(context);
		this.activity = (FileManagerActivity) context;
		this.folder = folder;
		this.items = new ArrayList<FileInfoEx>(items);
		setTitle("Compress to…");
		setContentView(R.layout.dialog_create_archive);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		nameText = (EditText) findViewById(R.id.archive_name);
		nameText.setText(activity.getDesiredArchiveName(items));
		formatSpinner = (Spinner) findViewById(R.id.archive_format);

		// The level from settings comes first; the others keep their order.
		List<String> levelNames = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.compress_level_entries)));
		levelValues = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.compress_level_values)));
		// indexOf gives -1 for a level not in the array and 0 for one already first, so only a
		// later index moves. If the values were A, B, C and the setting were C, both lists would
		// become C, A, B.
		int def = levelValues.indexOf(SettingsActivity.getDefaultCompressLevel(context));
		if (def > 0) {
			// Names and values move together, so spinner position i still names
			// levelValues.get(i).
			levelNames.add(0, levelNames.remove(def));
			levelValues.add(0, levelValues.remove(def));
		}
		levelSpinner = (Spinner) findViewById(R.id.compress_level);
		levelSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, levelNames));

		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok_button) {
			String name = nameText.getText().toString();
			// Empty input is ignored and the dialog stays open.
			if (name.length() == 0) return;
			// The format text serves as both the file extension and the -t switch.
			String format = formatSpinner.getSelectedItem().toString();

			List<String> swList = new ArrayList<String>();
			swList.add("-t" + format);
			swList.add("-w" + folder.getAbsolutePath());
			// For example, name b with format 7z in folder /x gives the path /x/b.7z and the
			// switches -t7z, -w/x and the chosen level.
			swList.add(levelValues.get(levelSpinner.getSelectedItemPosition()));
			activity.compressFile(folder.getAbsolutePath() + File.separator + name + "." + format, items, swList);
			dismiss();
		} else if (v.getId() == R.id.cancel_button) {
			dismiss();
		}
	}
}
