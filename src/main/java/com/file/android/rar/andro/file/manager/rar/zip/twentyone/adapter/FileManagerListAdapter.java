/*
 * Adapter for the plain list view that fills archive_browser_item rows with an icon, a name and a
 * size. The selection background comes from the checked flags kept by the base class. The icon is
 * a ThumbnailLoader image when thumbnails apply, or otherwise a resource icon, with the file
 * extension drawn onto generic and archive icons. Every branch sets each visible property, because
 * rows are recycled between positions.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.FileManagerActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.SettingsActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.Utils;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

public class FileManagerListAdapter extends FileManagerAdapter  {

	public FileManagerListAdapter(Context context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Row views are inflated only when none is recycled. The ViewHolder in the tag keeps the
		// three child views found once.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.archive_browser_item, parent, false);

			holder = new ViewHolder();
			holder.imageView = (ImageView) vi
					.findViewById(R.id.file_picker_image);
			holder.fileNameText = (TextView) vi
					.findViewById(R.id.file_picker_text);
			holder.fileSizeText = (TextView) vi
					.findViewById(R.id.file_picker_size);
			
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		FileInfoEx object = filteredList.get(position);
		
		// Checked entries take the holo blue selector colour; others are reset to transparent so
		// recycled rows lose old highlights.
		if (object.checked) {
			vi.setBackgroundColor(selectorColor);
		} else {
			vi.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Position 0 named "|^" is the parent-folder row, shown as ".." with the up icon and
		// without a size.
		if (position == 0 && object.fileName.equals("|^")) {
			holder.fileSizeText.setVisibility(View.GONE);
			holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
		} else {
			holder.fileNameText.setText(object.fileName);
			if (!object.dir) {
				
				boolean insideArchive = false;
				if (mContext instanceof FileManagerActivity) {
					insideArchive = ((FileManagerActivity)mContext).isInsideArchive();
				}
				// A drawn icon is used when the host FileManagerActivity is inside an archive or
				// the thumbnail setting is off. Any other host or setting sends the entry to the
				// thumbnail loader.
				if (insideArchive || !SettingsActivity.isLoadThumbnail(mContext)) {
					int resId = object.getIconForFile();
					// Labels go only on generic icons whose extension has one to five characters.
					// "pdf" gets a label, while an empty extension or "markdown" keeps the bare
					// icon. The text baseline is the icon height minus the text size.
					if (resId == R.drawable.icon_empty && object.getExtension().length() <= 5 && object.getExtension().length() > 0) {
						Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_empty);
						Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas cnv = new Canvas(bmp2);
						cnv.drawBitmap(bmp, 0, 0, null);				
						cnv.drawText(object.getExtension(), this.extLeftPadding, bmp.getHeight() - textPaint.getTextSize(), textPaint);
						
						holder.imageView.setImageBitmap(bmp2);
					} else if (resId == R.drawable.icon_archive) {
						Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_archive);
						Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas cnv = new Canvas(bmp2);
						cnv.drawBitmap(bmp, 0, 0, null);				
						// The archive label uses the 10 sp-based paint and sits an extra
						// extLeftPadding higher than the generic label.
						cnv.drawText(object.getExtension(), this.extLeftPadding, bmp.getHeight() - textPaint2.getTextSize() - this.extLeftPadding, textPaint2);
						
						holder.imageView.setImageBitmap(bmp2);
					}
					else {
						holder.imageView.setImageResource(resId);
					}
				} else {
					tl.loadImage(object, holder.imageView);
				}
				
				// The size view is made visible again for files, because the same row may earlier
				// have shown a folder or the parent row with it hidden.
				holder.fileSizeText.setVisibility(View.VISIBLE);
				holder.fileSizeText.setText(Utils.readableFileSize(object.size));
			} else {
				holder.imageView.setImageResource(R.drawable.folder);
				holder.fileSizeText.setVisibility(View.GONE);
			}
		}

		return vi;
	}
	
	private class ViewHolder {
		public ImageView imageView;
		public TextView fileNameText;
		public TextView fileSizeText;
	}

}
