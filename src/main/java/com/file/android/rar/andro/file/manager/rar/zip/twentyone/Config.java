/*
 * Re-exports the build's debug flag for use across the app.
 */
package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

public class Config {
    public static final boolean DEBUG = BuildConfig.DEBUG;
}
