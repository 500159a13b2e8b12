/*
 * Creates one folder or one empty file on OK, refusing a name already present in folder. which
 * picks both the title from the array and the kind of item created.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;

import java.io.File;
import java.io.IOException;

/**
 * Asks for a name and creates, in folder, what R.array.create_new_choice[which] names: 0 a folder,
 * 1 an empty file. The caller refreshes its list on dismiss.
 */
public class CreateNewDialog extends Dialog implements View.OnClickListener {
	private EditText nameText;
	private File folder;
	private int which;

	public CreateNewDialog(Context ctx, File folder, int which) {
		super(ctx);
		this.folder = folder;
		this.which = which;
		setTitle(ctx.getResources().getStringArray(R.array.create_new_choice)[which]);
		// The rename layout is reused; its text field takes the new name.
		setContentView(R.layout.dialog_layout_rename);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		nameText = (EditText) findViewById(R.id.rename_text);
		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok_button) {
			String name = nameText.getText().toString();
			// Empty input is ignored and the dialog stays open.
			if (name.length() == 0) return;
			File newFile = new File(folder, name);
			if (newFile.exists()) {
				// On a clash the dialog stays open with the typed name, so it can be changed.
				new AlertDialog.Builder(getContext())
						.setTitle(R.string.error_txt)
						.setMessage(getContext().getString(R.string.already_exists, name))
						.setNeutralButton(R.string.ok_button, null)
						.show();
				return;
			}
			boolean created;
			try {
				// 0 makes a folder and any other value an empty file. mkdir and createNewFile
				// return false when nothing is made.
				created = which == 0 ? newFile.mkdir() : newFile.createNewFile();
			} catch (IOException e) {
				created = false;
			}
			// A failure shows an error toast, but the dialog still closes below.
			if (!created) {
				Toast.makeText(getContext(), R.string.error_txt, Toast.LENGTH_SHORT).show();
			}
			dismiss();
		} else if (v.getId() == R.id.cancel_button) {
			dismiss();
		}
	}
}
