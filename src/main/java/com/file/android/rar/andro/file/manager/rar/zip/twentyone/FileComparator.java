/*
 * Sorts file entries for display. Directories always come before files and are ordered by name,
 * ignoring case. Files follow the sort mode that is read from settings when the comparator is
 * built.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.content.Context;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.util.Comparator;

public class FileComparator implements Comparator<FileInfoEx> {

    private int sortBy;

    public FileComparator(Context context) {
        // The mode is fixed for this comparator's life, so create a new comparator to pick up a
        // changed setting.
        sortBy = SettingsActivity.getSortFilesBy(context);
    }

    @Override
    public int compare(FileInfoEx f1, FileInfoEx f2) {
        int ret;

        if (f1 == f2) {
            ret = 0;
        } else if (f1.dir && !f2.dir) { // directory before file
            ret = -1;
        } else if (!f1.dir && f2.dir) { // file after directory
            ret = 1;
        } else {
            if (f1.dir && f2.dir) {
                // dir to dir: by filename
                ret = f1.fileName.compareToIgnoreCase(f2.fileName);
            } else {
                // Modes are 0 by name, 1 by size, 2 by last modified time and 3 by extension; ties
                // in modes 1 to 3 fall back to the name.
                switch (sortBy) {
                    case 0:
                        // file to file: by filename
                        ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                        break;
                    case 1:
                        if (f1.size == f2.size) {
                            ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                        } else {
                            // This gives ascending order; for example, sizes 10 and 20 give -1, so
                            // the smaller file sorts first.
                            ret = f1.size <= f2.size ? -1 : 1;
                        }
                        break;
                    case 2:
                        if (f1.lastModified == f2.lastModified) {
                            ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                        } else {
                            ret = f1.lastModified <= f2.lastModified ? -1 : 1;
                        }
                        break;
                    case 3:
                        ret = f1.getExtension().compareToIgnoreCase(f2.getExtension());
                        if (ret == 0) {
                            ret = f1.fileName.compareToIgnoreCase(f2.fileName);
                        }
                        break;
                    default:
                        // Unknown modes treat all files as equal, which leaves their relative
                        // order to the sort.
                        ret = 0;
                        break;
                }
            }
        }

        return ret;
    }

}
