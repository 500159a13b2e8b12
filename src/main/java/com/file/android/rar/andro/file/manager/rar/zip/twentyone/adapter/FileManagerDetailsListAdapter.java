/*
 * Adapter for the details view that fills archive_browser_item rows with an icon, the file name
 * and a readable size. Recycled rows keep their previous state, so every branch resets the
 * background, the size visibility and the image. A file icon is either a thumbnail from the shared
 * loader or a drawn fallback icon. Which one depends on whether the host activity is inside an
 * archive and on the thumbnail setting.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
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

public class FileManagerDetailsListAdapter extends FileManagerAdapter  {

	public FileManagerDetailsListAdapter(Context context, Fragment fragment) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Inflation and the findViewById lookups happen once per row view; a recycled view gets
		// its holder back from the tag.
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
		
		if (object.checked) {
			vi.setBackgroundColor(selectorColor);
		} else {
			vi.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// The parent-folder entry counts only at position 0; it shows "..", the up icon and no
		// size.
		if (position == 0 && object.fileName.equals("|^")) {
			holder.fileSizeText.setVisibility(View.GONE);
			holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
		} else {
			holder.fileNameText.setText(object.fileName);
			if (!object.dir) {
				
				boolean insideArchive = false;
				// Only FileManagerActivity can report being inside an archive, and any other host
				// counts as outside.
				if (mContext instanceof FileManagerActivity) {
					insideArchive = ((FileManagerActivity)mContext).isInsideArchive();
				}
				if (insideArchive || !SettingsActivity.isLoadThumbnail(mContext)) {
					int resId = object.getIconForFile();
					// The generic icon gets a label only for extensions of one to five characters,
					// such as "docx"; an empty or longer extension shows the plain icon. The
					// baseline sits one text height above the bottom, so a 48 px icon at density
					// 2.0 puts 18 px text at y = 30.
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
						// The archive label is raised by the left padding as well: 48 − 20 − 12 =
						// 16 px for a 48 px icon at density 2.0.
						cnv.drawText(object.getExtension(), this.extLeftPadding, bmp.getHeight() - textPaint2.getTextSize() - this.extLeftPadding, textPaint2);
						
						holder.imageView.setImageBitmap(bmp2);
					}
					else {
						holder.imageView.setImageResource(resId);
					}
				} else {
					tl.loadImage(object, holder.imageView);
				}
				
				holder.fileSizeText.setVisibility(View.VISIBLE);
				// Only files show a size; folders and the parent row hide the size view again,
				// since a recycled row may have shown one.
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
