/*
 * Stores bookmarks in a local SQLite table whose primary key is a file's absolute path, with the
 * file name beside it. Each operation opens the database through SQLiteOpenHelper and finds rows
 * by the absolute path of the FileInfoEx's file. The read methods rebuild FileInfoEx objects from
 * the stored paths alone. onCreate builds the table, and onUpgrade drops and recreates it, so
 * bookmarks do not survive a database version change.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkHelper extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "arc_db";

    // Bookmarks table name
    private static final String TABLE_BOOKMARKS = "arc_bookmarks";

    // Bookmarks Table Columns names
    private static final String KEY_PATH = "path";
    private static final String KEY_NAME = "name";

    public BookmarkHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because path is the primary key, each path can be bookmarked only once.
        String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARKS + "("
                + KEY_PATH + " TEXT PRIMARY KEY," + KEY_NAME + " TEXT" + ")";
        db.execSQL(CREATE_BOOKMARK_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS);

        // Creating tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new bookmark
    public void addBookmark(FileInfoEx fex) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, fex.file.getName());
        // The absolute path is the key that isBookmark, updateBookmark and deleteBookmark later
        // match on. Bookmarking the same path twice breaks the key constraint, which
        // SQLiteDatabase.insert reports by returning -1 rather than throwing.
        values.put(KEY_PATH, fex.file.getAbsolutePath());

        // Inserting Row
        db.insert(TABLE_BOOKMARKS, null, values);
        db.close(); // Closing database connection
    }

    // Checking whether the file is bookmarked
    public boolean isBookmark(FileInfoEx fex) {
        SQLiteDatabase db = this.getReadableDatabase();
        // A row counts as a bookmark only if its path equals the absolute path exactly, so the
        // same file reached through a differently spelled path will not match.
        Cursor cursor = db.query(TABLE_BOOKMARKS, new String[]{KEY_PATH, KEY_NAME}, KEY_PATH + "=?",
                new String[]{fex.file.getAbsolutePath()}, null, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }

        return false;
    }

    // Getting All Bookmarks
    public List<FileInfoEx> getAllBookmarks() {
        List<FileInfoEx> fexList = new ArrayList<FileInfoEx>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_BOOKMARKS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is path, following the column order in the CREATE statement, so each
                // bookmark is rebuilt from its path and the stored name is not read back.
                String fileName = cursor.getString(0);
                File f = new File(fileName);
                FileInfoEx fex = new FileInfoEx(f);
                fexList.add(fex);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return fexList;
    }

    // Getting Count
    public int getBookmarksCount() {
        // The count comes from fetching every row and reading the cursor's size, not from a COUNT
        // query.
        String countQuery = "SELECT  * FROM " + TABLE_BOOKMARKS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    // Updating single Bookmark
    public int updateBookmark(FileInfoEx bm, String newName) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Only the name changes; the row is found by path, and the return value is the number of
        // rows changed, so 0 means the file was not bookmarked.
        values.put(KEY_NAME, newName);

        // updating row
        return db.update(TABLE_BOOKMARKS, values, KEY_PATH + " = ?",
                new String[]{bm.file.getAbsolutePath()});

    }

    // Deleting single Bookmark
    public void deleteBookmark(FileInfoEx fex) {
        // Deleting a path that has no row is not an error; delete simply affects zero rows.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_BOOKMARKS, KEY_PATH + " = ?",
                new String[]{fex.file.getAbsolutePath()});
        db.close();
    }

}
