package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
