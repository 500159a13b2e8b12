/*
 * Renames one file or folder within its own folder. The constructor fills the text box with the
 * current name and preselects part of it. OK checks the new name and calls File.renameTo, and
 * Cancel just closes the dialog.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;

import java.io.File;

public class RenameDialog  extends Dialog implements View.OnClickListener{
	private EditText renameText;
	private File f;
	
	public RenameDialog(Context ctx, File file) {
		super(ctx);
		f = file;
		setTitle(R.string.rename_menu);
		setContentView(R.layout.dialog_layout_rename);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		renameText = (EditText)findViewById(R.id.rename_text);
		renameText.setText(f.getName());  
		
		// Only the part before the last dot is selected, so typing keeps the extension:
		// "notes.txt" selects 0..5 ("notes"), while ".bashrc" gives 0..0, just a cursor at the
		// start.
		int lastInd = f.getName().lastIndexOf('.');
		if(lastInd != -1) {
			renameText.setSelection(0, lastInd);
		}
		else{
			renameText.setSelection(0, renameText.length());
		}
        
        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ok_button) {
			String newName = renameText.getText().toString();
        	// An empty name does nothing and leaves the dialog open.
        	if(newName != null && newName.length() > 0) {
        		if(newName.equals(f.getName())) {
        			dismiss();
        		}
        		else {
        			// The target is built in the same parent folder, so this renames in place and
        			// never moves the file.
        			File newFile = new File(f.getParent() + File.separator + newName);
        			// If the target exists, an error is shown and this dialog stays open for
        			// another try.
        			if(newFile.exists()) {
        				new AlertDialog.Builder(getContext())
    	                .setTitle(R.string.error_txt)
    	                .setMessage(getContext().getString(R.string.already_exists, newFile.getName()))
    	                .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                        
    	                    }
    	                })
    	                .show();
        			}
        			else if(f.renameTo(newFile)) {
        				Toast.makeText(getContext(), "Rename successful", Toast.LENGTH_SHORT).show();
        				dismiss();
        			}
        			else {
        				// A failed renameTo shows an error toast and still closes the dialog.
        				Toast.makeText(getContext(), R.string.error_txt, Toast.LENGTH_SHORT).show();
	                	dismiss();
        			}
        		}
        	}
		}
		else if(v.getId() == R.id.cancel_button) {
			dismiss();
		}
	}
}
