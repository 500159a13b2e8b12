package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

/**
 * The app's file helpers (sizeOf, deleteQuietly, isSymlink, copy and move) are commons-io's.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
