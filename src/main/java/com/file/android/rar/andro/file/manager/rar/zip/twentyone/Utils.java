/*
 * Static helpers for the file manager screens. They format sizes, durations and timestamps, look
 * up MIME types by extension, build a temp folder path, compare two streams byte by byte, and show
 * a hint dialog. Only the dialog keeps state, as a boolean in the default shared preferences.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class Utils {
	/**
	 * The unit comes from the base-1024 logarithm. For 1536, log10(1536)/log10(1024) ≈ 1.06
	 * truncates to 1, so 1536/1024 prints as "1.5 KB". Zero and negative sizes return "0 B" early,
	 * because log10 has no value there.
	 */
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0 B";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Each part appears only when it is nonzero. So 3,725,000 ms gives "1h 2m 5s" and 60,000 ms
	 * gives "1m". Hours are taken modulo 24 and sub-second remainders are dropped; when nothing is
	 * left the result is "0s".
	 */
	public static String millisToString(long millis) {
	    String ret = "";
	    
	    int seconds = (int) (millis / 1000) % 60;
	    long minutes = (millis / (1000 * 60) % 60);
	    long hours = (millis / (1000 * 60 * 60) % 24);
	    if (hours > 0) ret += hours + "h ";
	    if (minutes > 0) ret += minutes + "m ";
	    if (seconds > 0) ret += seconds + "s ";
	    
	    if (ret.trim().length() == 0) ret = "0s";
	    return ret.trim();
	}
	
	public static String longToDateString(long longInput) {
        Date date = new Date(longInput);
        // Uses a 12-hour clock with an AM/PM marker and puts the day before the month.
        CharSequence dateString = DateFormat.format("dd/MM/yyyy hh:mm a", date);
        return dateString + "";
    }
	
	public static String getMimeTypeForFile(FileInfoEx newFile) {
		MimeTypeMap map = MimeTypeMap.getSingleton();
		return map.getMimeTypeFromExtension(newFile.getExtension().toLowerCase());
	}
	
	public static String getMimeTypeForFile(String newFile) {
		MimeTypeMap map = MimeTypeMap.getSingleton();
        // Only the text after the last dot counts, so "a.tar.gz" looks up "gz". A name without a
        // dot passes an empty extension.
        int ind = newFile.lastIndexOf('.');
        String ext = "";
        if (ind != -1) {
        	ext = newFile.substring(ind + 1).toLowerCase();
        }
        return map.getMimeTypeFromExtension(ext);
	}
	
	public static String getTempPath(Context context) {
		return Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName()+"/temp/";
	}
	
	/**
	 * Returns true only if every byte matches and both streams end together. A shorter second
	 * stream fails inside the loop; a longer one fails at the final read. Neither stream is closed
	 * here.
	 */
	public static boolean contentEquals(InputStream input1, InputStream input2)     throws IOException {
        if (!(input1 instanceof BufferedInputStream)) {
            input1 = new BufferedInputStream(input1);
        }
        
        if (!(input2 instanceof BufferedInputStream)) {
            input2 = new BufferedInputStream(input2);
        }
        
        int ch = input1.read();
        while (-1 != ch) {
            final int ch2 = input2.read();
            if (ch != ch2) {
                return false;
            }
            ch = input1.read();
        }

        final int ch2 = input2.read();
        return ch2 == -1;

    }
	
	public static void showDialogToUser(final Context context) {
		new AlertDialog.Builder(context)
	    .setTitle("Info")
	    .setMessage("Dialogs can be set to close automatically after operation finished. "  +
	    		"Would you like to configure this in Settings?")
	    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// Both buttons clear the hint flag, so either answer ends the hint. Only the
	        	// positive button then opens SettingsActivity.
	        	PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("auto_close_show_hint", false).commit();
	        }
	     })
	    .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("auto_close_show_hint", false).commit();
        		
        		context.startActivity(new Intent(context, SettingsActivity.class));
	        }
	     })
	    .show();
	}
}
