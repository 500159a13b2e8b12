package com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.R;

import java.io.File;

/**
 * One row of a listing: a file or folder on disk, an entry inside an archive, or the "|^" parent
 * row. The fields are filled by the lister; checked is the row's selection state.
 */
public class FileInfoEx {
	public File file;
	public String fileName;
	public boolean dir;
	public long lastModified;
	public long size;
	public boolean checked;

	public FileInfoEx() {
	}

	public FileInfoEx(File f) {
		file = f;
		fileName = f.getName();
		dir = f.isDirectory();
		lastModified = f.lastModified();
		size = f.length();
		checked = false;
	}

	/**
	 * Text after the last dot of the name, "" when there is none.
	 */
	public String getExtension() {
		int ind = fileName.lastIndexOf('.');
		return ind == -1 ? "" : fileName.substring(ind + 1);
	}

	public String getNameWithoutExt() {
		int ind = fileName.lastIndexOf('.');
		return ind == -1 ? fileName : fileName.substring(0, ind);
	}

	/**
	 * Files the archive library opens: 7z, zip and rar.
	 */
	public boolean isArchive() {
		if (dir) return false;
		String ext = getExtension().toLowerCase();
		return ext.equals("7z") || ext.equals("zip") || ext.equals("rar");
	}

	public int getIconForFile() {
		return isArchive() ? R.drawable.icon_archive : R.drawable.icon_empty;
	}
}
