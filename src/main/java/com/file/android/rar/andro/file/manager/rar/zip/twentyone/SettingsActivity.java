package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen built from res/xml/preferences.xml. Every screen reads the values through the
 * static getters, whose defaults match the ones in that file.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isUseDarkTheme(this)) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isUseDarkTheme(Context context) {
        return prefs(context).getBoolean("use_dark_theme", false);
    }

    /**
     * The external storage folder unless a home folder is set.
     */
    public static String getHomePath(Context context) {
        String path = prefs(context).getString("home_path", "");
        return path.length() == 0 ? Environment.getExternalStorageDirectory().getAbsolutePath() : path;
    }

    /**
     * True for the list view, false for the grid.
     */
    public static boolean isUsingListAdapter(Context context) {
        return prefs(context).getBoolean("use_list_adapter", true);
    }

    public static boolean isUseFastScroll(Context context) {
        return prefs(context).getBoolean("use_fast_scroll", false);
    }

    public static boolean isShowHiddenFiles(Context context) {
        return prefs(context).getBoolean("show_hidden_files", false);
    }

    /**
     * 0 name, 1 size, 2 date, 3 extension.
     */
    public static int getSortFilesBy(Context context) {
        return Integer.parseInt(prefs(context).getString("sort_files_by", "0"));
    }

    /**
     * A 7-Zip level switch such as "-mx5".
     */
    public static String getDefaultCompressLevel(Context context) {
        return prefs(context).getString("default_compress_level", "-mx5");
    }

    public static boolean isLoadThumbnail(Context context) {
        return prefs(context).getBoolean("load_thumbnail", true);
    }

    public static boolean isAutoCloseDialogs(Context context) {
        return prefs(context).getBoolean("auto_close_dialogs", false);
    }
}
