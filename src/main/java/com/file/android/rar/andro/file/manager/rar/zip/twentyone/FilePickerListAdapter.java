/*
 * Renders File objects as rows with an icon, a name and a size, reusing inflated row views through
 * a tag holder. The first entry, when named "|^", is drawn as a ".." up row.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FilePickerListAdapter extends ArrayAdapter<File> {

	private List<File> mObjects;

	public FilePickerListAdapter(Context context, List<File> objects) {
		super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
		// getView reads items from this list directly rather than through the adapter.
		mObjects = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;
        ViewHolder holder;

		// A new row is inflated only when no recycled one is given. Its child views are found once
		// and cached on the tag, so reuse skips the lookups.
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.file_picker_list_item, parent, false);

			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.file_picker_image);
			holder.fileNameText = (TextView) view.findViewById(R.id.file_picker_text);
			holder.fileSizeText = (TextView) view.findViewById(R.id.file_picker_size);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		File object = mObjects.get(position);

		// The size text's visibility is set in every branch, because a recycled row may have shown
		// or hidden it before.
		if (position == 0 && object.getName().equals("|^")) {
			holder.fileSizeText.setVisibility(View.GONE);
			holder.fileNameText.setText("..");
            holder.imageView.setImageResource(R.drawable.up);
		} else {
			holder.fileNameText.setText(object.getName());

			if (object.isFile()) {
                if (object.getName().endsWith(".rar")) {
                    holder.imageView.setImageResource(R.drawable.file_unknown);
                } else {
                    holder.imageView.setImageResource(R.drawable.file_unknown);
                }
                holder.fileSizeText.setVisibility(View.VISIBLE);
				holder.fileSizeText.setText(Utils.readableFileSize(object.length()));
			} else {
				// Anything that is not a regular file, including a path that does not exist, gets
				// the folder icon and no size.
				holder.imageView.setImageResource(R.drawable.folder);
				holder.fileSizeText.setVisibility(View.GONE);
			}
		}

		return view;
	}

	private class ViewHolder {
		public ImageView imageView;
		public TextView fileNameText;
		public TextView fileSizeText;
	}

}
