/*
 * Base adapter shared by the list, details and grid views. It keeps the entries to show, and each
 * FileInfoEx's checked flag holds the selection, so selection survives view recycling and is read
 * back by the getSelected methods. The "|^" entry marks the parent-folder row, and selectAll and
 * invertSelection skip it. Methods that change checked flags call notifyDataSetChanged, but clear,
 * addFile, removeItem and setFileList do not, so their callers must refresh the view.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.widget.BaseAdapter;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.ThumbnailLoader;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileManagerAdapter extends BaseAdapter {
	protected List<FileInfoEx> filteredList;
	protected Activity mContext;
	protected int choiceMode;
	protected int selectorColor;
	
	public static final int CHOICE_MODE_NONE = 1;
	public static final int CHOICE_MODE_MULTIPLE = 2;
	
	protected ThumbnailLoader tl;
	protected TextPaint textPaint;
	protected TextPaint textPaint2;
	protected float extLeftPadding;
	private float multiplier;
	
	public FileManagerAdapter(Context context) {
		// The context must be an Activity, because this cast throws for any other context.
		mContext = (Activity)context;
		filteredList = new ArrayList<FileInfoEx>();
		
		tl = ThumbnailLoader.getInstance(context);
		
		// Label sizes scale with screen density. At density 2.0 the two paints draw 18 px and 20
		// px text, and labels start 12 px from the icon's left edge.
		multiplier = context.getResources().getDisplayMetrics().density;
		textPaint = new TextPaint();
		textPaint.setTextSize(9 * multiplier);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint2 = new TextPaint();
		textPaint2.setTextSize(10 * multiplier);
		textPaint2.setAntiAlias(true);
		textPaint2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		choiceMode = CHOICE_MODE_NONE;
		extLeftPadding = 6 * multiplier;
		selectorColor = context.getResources().getColor(android.R.color.holo_blue_dark);
	}
	
	public boolean hasItem() {
		for (FileInfoEx e : filteredList) {
			if (e.checked) return true;
		}
		return false;
	}
	
	public void clear() {
		filteredList.clear();
	}
	
	/**
	 * Matches on absolute path rather than object identity and skips entries whose file is null.
	 * The argument must carry a file; the method returns -1 when no entry matches.
	 */
	public int findPosition(FileInfoEx fex) {
		for (int i = 0; i < filteredList.size(); i++) {
			if (filteredList.get(i).file != null)
			if (filteredList.get(i).file.getAbsolutePath().equals(fex.file.getAbsolutePath())) {
				return i;
			}
		}
		return -1;
	}
	
	public void removeItem(FileInfoEx fex) {
		filteredList.remove(fex);
	}
	
	public int getCount() {
		return filteredList.size();
	}

	public Object getItem(int position) {
		return filteredList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever entries are inserted or removed
		// above a row.
		return position;
	}
	
	public void setFileList(List<FileInfoEx> allFiles) {
		// Stores the caller's list itself, so later addFile, removeItem or clear calls change that
		// same list.
		filteredList = allFiles;
	}
	
	public void addFile(FileInfoEx fex) {
		filteredList.add(fex);
	}

	public void togglePosition(final int position) {
		filteredList.get(position).checked = !filteredList.get(position).checked;
		notifyDataSetChanged();
	}
	
	public void checkPosition(final int position) {
		filteredList.get(position).checked = true;
		notifyDataSetChanged();
	}
	
	public void uncheckPosition(final int position) {
		filteredList.get(position).checked = false;
		notifyDataSetChanged();
	}
	
	public boolean isPositionChecked(final int position) {
		return filteredList.get(position).checked;
	}

	public void clearSelection() {
		for (FileInfoEx fileInfoEx : filteredList) {
			fileInfoEx.checked = false;
		}
		
		notifyDataSetChanged();
	}

	public void invertSelection() {
		for (FileInfoEx nf : filteredList) {
        	if (nf.fileName.equals("|^")) continue;
        	nf.checked = !nf.checked;
        }
		
		notifyDataSetChanged();
	}

	public void selectAll() {
		for (FileInfoEx nf : filteredList) {
			if (nf.fileName.equals("|^")) continue;
			nf.checked = true;
		}
		
		notifyDataSetChanged();
	}
	
	public List<File> getSelectedItems() {
		List<File> ret = new ArrayList<File>();
		for (FileInfoEx nf : filteredList) {
			if (nf.checked)
				ret.add(nf.file);
		}
		
		return ret;
	}
	
	public int getSelectedItemsCount() {
		int count = 0;
		for (FileInfoEx nf : filteredList) {
			if (nf.checked)
				count++;
		}
		
		return count;
	}
	
	public List<FileInfoEx> getSelectedItemsInfo() {
		List<FileInfoEx> ret = new ArrayList<FileInfoEx>();
		for (FileInfoEx nf : filteredList) {
			if (nf.checked)
				ret.add(nf);
		}
		
		return ret;
	}
	
	public int getChoiceMode() {
		return choiceMode;
	}
	
	public void setChoiceMode(int mode) {
		choiceMode = mode;
	}
}
