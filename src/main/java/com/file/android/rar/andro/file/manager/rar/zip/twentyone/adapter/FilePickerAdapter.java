/*
 * Builds each row of a file list for picking files, reusing recycled rows through a ViewHolder
 * that caches the image, name, size and checkbox views. getView binds the item at the given
 * position from filteredList. A first entry named "|^" becomes a '..' row, a directory gets a
 * folder icon, and a file gets either a drawn icon or a loaded thumbnail plus a readable size.
 * Ticking a checkbox writes the state back into the bound FileInfoEx and switches the inherited
 * choiceMode between multiple and none, so the checkbox tag must always point at the item the row
 * currently shows.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.FileManagerActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.SettingsActivity;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.Utils;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

public class FilePickerAdapter extends FileManagerAdapter {


    public FilePickerAdapter(Context context, Fragment fragment) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;
        // A fresh row is inflated and its child views are looked up once; a recycled row reuses
        // the holder stored in its tag, so findViewById is not repeated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.archive_picker_layout, parent, false);

            holder = new ViewHolder();

            holder.imageView = (ImageView) vi.findViewById(R.id.file_picker_image);
            holder.fileNameText = (TextView) vi.findViewById(R.id.file_picker_text);
            holder.fileSizeText = (TextView) vi.findViewById(R.id.file_picker_size);
            holder.chkBox = (CheckBox) vi.findViewById(R.id.browser_file_selected);
            // The listener is attached once per inflated row and reads the item from the checkbox
            // tag at event time, so it follows whatever item the row is rebound to later.
            holder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FileInfoEx ckItem = (FileInfoEx) holder.chkBox.getTag();
                    ckItem.checked = buttonView.isChecked();
                    // After each toggle the mode is recomputed: if hasItem() reports true the
                    // adapter enters CHOICE_MODE_MULTIPLE, otherwise it falls back to
                    // CHOICE_MODE_NONE.
                    if (hasItem()) {
                        choiceMode = CHOICE_MODE_MULTIPLE;
                    } else {
                        choiceMode = CHOICE_MODE_NONE;
                    }
                }
            });
            vi.setTag(holder);

            holder.chkBox.setTag(filteredList.get(position));
        } else {
            holder = (ViewHolder) vi.getTag();
            // The tag must be updated before setChecked below, because setChecked fires the
            // listener, which would otherwise write the new state into the item this recycled row
            // showed before.
            holder.chkBox.setTag(filteredList.get(position));
        }

        FileInfoEx object = filteredList.get(position);
        // The first entry named "|^" stands for the parent directory: it gets the up icon and the
        // text '..', and its checkbox and size are hidden so it cannot be selected.
        if (position == 0 && object.fileName.equals("|^")) {
            holder.chkBox.setVisibility(View.GONE);
            holder.fileSizeText.setVisibility(View.GONE);
            holder.fileNameText.setText("..");
            holder.imageView.setImageResource(R.drawable.up);

        } else {
            // Visibility is reset here because a recycled row may last have been the parent entry,
            // whose checkbox was hidden.
            holder.chkBox.setVisibility(View.VISIBLE);
            holder.chkBox.setChecked(object.checked);

            holder.fileNameText.setText(object.fileName);


            if (!object.dir) {
                boolean insideArchive = false;
                if (mContext instanceof FileManagerActivity) {
                    insideArchive = ((FileManagerActivity) mContext).isInsideArchive();
                }

                // Icons are drawn here when browsing inside an archive or when thumbnails are
                // turned off in settings; otherwise the item and its image view are passed to
                // tl.loadImage.
                if (insideArchive || !SettingsActivity.isLoadThumbnail(mContext)) {

                    int resId = object.getIconForFile();

                    // A generic icon whose extension has one to five characters gets that
                    // extension painted near its bottom. For example "docx" has four characters
                    // and is drawn at x = extLeftPadding with its baseline at the icon height
                    // minus the text size. An empty or six-character extension keeps the plain
                    // icon.
                    if (resId == R.drawable.icon_empty && object.getExtension().length() <= 5 && object.getExtension().length() > 0) {

                        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_empty);

                        // The decoded resource is copied onto a new ARGB_8888 bitmap because a
                        // Canvas can only draw onto a mutable bitmap.
                        Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas cnv = new Canvas(bmp2);
                        cnv.drawBitmap(bmp, 0, 0, null);
                        cnv.drawText(object.getExtension(), extLeftPadding, bmp.getHeight() - textPaint.getTextSize(), textPaint);

                        holder.imageView.setImageBitmap(bmp2);

                    } else if (resId == R.drawable.icon_archive) {
                        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_archive);

                        Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas cnv = new Canvas(bmp2);
                        cnv.drawBitmap(bmp, 0, 0, null);
                        // Archive icons use textPaint2 and lift the baseline by an extra
                        // extLeftPadding above the bottom edge.
                        cnv.drawText(object.getExtension(), extLeftPadding, bmp.getHeight() - textPaint2.getTextSize() - extLeftPadding, textPaint2);

                        holder.imageView.setImageBitmap(bmp2);
                    } else {

                        holder.imageView.setImageResource(resId);
                    }
                } else {
                    tl.loadImage(object, holder.imageView);
                }

                // Size is made visible again because a recycled row may have last shown a folder,
                // which hides it.
                holder.fileSizeText.setVisibility(View.VISIBLE);
                holder.fileSizeText.setText(Utils.readableFileSize(object.size));
            } else {
                holder.imageView.setImageResource(R.drawable.folder);

                holder.fileSizeText.setVisibility(View.GONE);
            }


        }

        return vi;
    }

    /**
     * Holds the child views of one row and is stored in the row's tag, so recycled rows skip the
     * view lookups.
     */
    private class ViewHolder {
        public ImageView imageView;
        public TextView fileNameText;
        public TextView fileSizeText;
        public CheckBox chkBox;
    }


}
