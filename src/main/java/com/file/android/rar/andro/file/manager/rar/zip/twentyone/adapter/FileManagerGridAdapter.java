/*
 * Grid form of the file adapter. It uses the same selection colouring, parent-row handling and
 * icon choice as the list adapters. Its archive_browser_item_grid cells hold only an icon and a
 * name, so no size is shown or hidden.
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
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

public class FileManagerGridAdapter extends FileManagerAdapter  {

	public FileManagerGridAdapter(Context context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// A new cell is inflated only when there is no recycled one. The holder stored in its tag
		// saves repeated view lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.archive_browser_item_grid, parent, false);

			holder = new ViewHolder();
			holder.imageView = (ImageView) vi
					.findViewById(R.id.file_picker_image);
			holder.fileNameText = (TextView) vi
					.findViewById(R.id.file_picker_text);
			
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		FileInfoEx object = filteredList.get(position);
		
		// Both states set the background explicitly, because a recycled cell may still carry the
		// previous entry's selection colour.
		if (object.checked) {
			vi.setBackgroundColor(selectorColor);
		} else {
			vi.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// The "|^" entry is drawn as ".." with the up icon only when it is the first item.
		if (position == 0 && object.fileName.equals("|^")) {
			holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
		} else {
			holder.fileNameText.setText(object.fileName);
			if (!object.dir) {
				
				boolean insideArchive = false;
				if (mContext instanceof FileManagerActivity) {
					insideArchive = ((FileManagerActivity)mContext).isInsideArchive();
				}
				// Static icons are used inside an archive or when the thumbnail setting is off.
				// Otherwise the entry and its image view go to the ThumbnailLoader.
				if (insideArchive || !SettingsActivity.isLoadThumbnail(mContext)) {
					int resId = object.getIconForFile();
					// The extension is drawn onto a fresh ARGB_8888 copy of the generic icon when
					// it has one to five characters. Other lengths fall through to the plain
					// resource.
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
						// When getIconForFile returns the archive icon, the extension is drawn in
						// the larger bold paint, lifted extLeftPadding above the generic icon's
						// label position.
						cnv.drawText(object.getExtension(), this.extLeftPadding, bmp.getHeight() - textPaint2.getTextSize() - this.extLeftPadding, textPaint2);
						
						holder.imageView.setImageBitmap(bmp2);
					}
					else {
						holder.imageView.setImageResource(resId);
					}
				} else {
					tl.loadImage(object, holder.imageView);
				}
				
			} else {
				holder.imageView.setImageResource(R.drawable.folder);
			}
		}

		return vi;
	}
	
	private class ViewHolder {
		public ImageView imageView;
		public TextView fileNameText;
	}

}
