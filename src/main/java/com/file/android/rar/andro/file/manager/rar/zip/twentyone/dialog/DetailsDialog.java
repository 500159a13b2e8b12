/*
 * Shows a file's properties in a dialog: path, type, last-modified time, permissions, hidden flag
 * and size, with an icon in the title. The constructor fills every field at once except size,
 * which SizeInDetailsTask computes off the UI thread with FileUtils.sizeOf and then writes into
 * fileSizeInDetails. When the file gets the generic or archive icon, its extension is painted onto
 * a copy of that icon.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.FileUtils;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.Utils;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.File;

public class DetailsDialog extends Dialog implements View.OnClickListener{
	private File f;
	private TextPaint textPaint, textPaint2;
	private float extLeftPadding, multiplier;
	private String permissionString;
	private TextView fileSizeInDetails;
	private int sdk = Build.VERSION.SDK_INT;
	
	public DetailsDialog(Context context, FileInfoEx fex) {
		
		super(context);
		f = fex.file;
		setTitle(f.getName());
        // requestWindowFeature must be called before setContentView, so the left icon is requested
        // here.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_file_details);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        // Text sizes are in dp scaled by density; at density 2.0 the paints are 18 px and 20 px
        // and the padding is 12 px.
        multiplier = context.getResources().getDisplayMetrics().density; 
        textPaint = new TextPaint();
        textPaint.setTextSize(9*(multiplier));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint2 = new TextPaint();
        textPaint2.setTextSize(10*(multiplier));
        textPaint2.setAntiAlias(true);
        textPaint2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        extLeftPadding = (6*(multiplier));
        
        if(f.isDirectory()) {
        	getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.folder);
        }
        else {
        	int resId = fex.getIconForFile();
        	// The extension is the text after the last dot: "backup.tar.gz" gives "gz", and a name
        	// without a dot gives "".
        	int ind = f.getName().lastIndexOf(".");
	    	String ext = "";
	        if (ind!=-1) {
	            ext = f.getName().substring(ind+1);
	        }
        	// Only extensions of 1 to 5 characters are painted on the generic icon; longer or
        	// empty ones fall through to the plain resource below.
        	if(resId == R.drawable.icon_empty && ext.length() <= 5 && ext.length() > 0) {
                
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_empty);
                // Bitmaps from decodeResource are immutable by default, so the icon is copied onto
                // a new ARGB_8888 bitmap that can be drawn on.
                Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cnv = new Canvas(bmp2);
                cnv.drawBitmap(bmp, 0, 0, null);
                // The text baseline sits one text size above the bottom; for a 96 px icon at
                // density 2.0 that is y = 96 - 18 = 78.
                cnv.drawText(ext, extLeftPadding, bmp.getHeight()-textPaint.getTextSize(), textPaint);
                getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(bmp2));
                
            }
            else if(resId == R.drawable.icon_archive){
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_archive);
                Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cnv = new Canvas(bmp2);
                cnv.drawBitmap(bmp, 0, 0, null);
                // The archive label uses the larger paint and is raised by the padding as well,
                // giving 96 - 20 - 12 = 64 in the same example. It is drawn here even when the
                // extension is empty or longer than 5 characters.
                cnv.drawText(ext, extLeftPadding, bmp.getHeight()-textPaint2.getTextSize()-extLeftPadding, textPaint2);
                getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(bmp2));
            }
            else {
            	getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);
            }
        }
        TextView details_path= (TextView)findViewById(R.id.file_detail_path);
        details_path.setText(f.getAbsolutePath());
        
        String type = Utils.getMimeTypeForFile(fex);
        // Without a known MIME type the label falls back to "File"; folders are labelled
        // "Directory" below whatever the lookup returned.
        if(type == null) {
        	type = "File";
        }
        TextView details_type= (TextView)findViewById(R.id.file_detail_type);
        if(f.isDirectory()) {
        	type = "Directory";
        }
        details_type.setText(type);
        
        fileSizeInDetails = (TextView)findViewById(R.id.file_detail_size);
        TextView details_modified= (TextView)findViewById(R.id.file_detail_modified);
        details_modified.setText(Utils.longToDateString(f.lastModified()));
        
        // Builds flags in read, write, execute order, for example "rw-"; the execute flag is added
        // only from API level 9, where File.canExecute exists.
        permissionString = (f.canRead()? "r": "-") + (f.canWrite()? "w" : "-");
    	if(sdk >= Build.VERSION_CODES.GINGERBREAD) {
    		permissionString += (f.canExecute()? "x": "-");
    	}
        TextView details_permission= (TextView)findViewById(R.id.file_detail_permession);
        details_permission.setText(permissionString);
        
        TextView details_hidden= (TextView)findViewById(R.id.file_detail_hidden);
        details_hidden.setText(f.isHidden()?"Yes":"No");
        findViewById(R.id.ok_button).setOnClickListener(this);
        
        // The size shows "Calculating..." until the task finishes, because summing a folder can
        // take a while.
        new SizeInDetailsTask().execute(f);
	}

	class SizeInDetailsTask extends AsyncTask<File, String, Long>{
		
		@Override
		protected void onPreExecute() {
			fileSizeInDetails.setText("Calculating...");
		}

		@Override
		protected Long doInBackground(File... params) {
			return FileUtils.sizeOf(params[0]);
		}
		
		@Override
		protected void onPostExecute(Long result) {
			// A null result leaves "Calculating..." on screen.
			if(fileSizeInDetails != null && result != null) {
				fileSizeInDetails.setText(Utils.readableFileSize(result.longValue()));
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ok_button) {
			dismiss();
		}
	}
}
