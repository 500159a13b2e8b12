package com.resonancelab.unarchiver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.Utils;
import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native 7-Zip library that the app was built against, which no registry
 * serves. Each call runs Debian's 7-Zip command, 7z (package 7zip), with the switches that the
 * app passes, which are 7-Zip's own. A failing 7z shows its message in a toast.
 */
public class P7Zip {
    private final Context context;
    private final File archiveFile;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every item of the archive with its full path as fileName; read once, kept until
     * clearEntries.
     */
    private List<FileInfoEx> listing;

    public P7Zip(Context context, String path) throws IOException {
        this(context, new File(path));
    }

    /**
     * The file may not exist yet when an archive is to be made, but its folder must.
     */
    public P7Zip(Context context, File file) throws IOException {
        this.context = context;
        this.archiveFile = file.getAbsoluteFile();
        if (archiveFile.isDirectory() || !archiveFile.getParentFile().isDirectory()
                || (archiveFile.exists() && !archiveFile.canRead())) {
            throw new IOException("Cannot use " + archiveFile + " as an archive");
        }
    }

    public String getName() {
        return archiveFile.getAbsolutePath();
    }

    public String getOnlyName() {
        return archiveFile.getName();
    }

    /**
     * Where "Extract here" writes: the archive's own folder.
     */
    public String getDestFolder() {
        return archiveFile.getParent();
    }

    public synchronized void clearEntries() {
        listing = null;
    }

    public void close() {
        clearEntries();
    }

    /**
     * The items directly inside folder ("" is the root), folders known only from deeper paths
     * included, as a new list at each call.
     */
    public synchronized List<FileInfoEx> entries(String folder) {
        if (listing == null) {
            listing = readListing();
        }
        String prefix = folder.length() == 0 ? "" : folder + "/";
        Map<String, FileInfoEx> items = new LinkedHashMap<String, FileInfoEx>();
        for (FileInfoEx e : listing) {
            if (!e.fileName.startsWith(prefix) || e.fileName.length() == prefix.length()) continue;
            String rest = e.fileName.substring(prefix.length());
            int slash = rest.indexOf('/');
            String name = slash == -1 ? rest : rest.substring(0, slash);
            FileInfoEx item = items.get(name);
            if (item == null) {
                item = new FileInfoEx();
                item.fileName = name;
                item.file = new File(archiveFile, prefix + name);
                items.put(name, item);
            }
            if (slash == -1) {
                item.dir = e.dir;
                item.size = e.size;
                item.lastModified = e.lastModified;
            } else {
                item.dir = true;
            }
        }
        return new ArrayList<FileInfoEx>(items.values());
    }

    private List<FileInfoEx> readListing() {
        List<FileInfoEx> all = new ArrayList<FileInfoEx>();
        String out = run("l", new String[]{"-ba", "-slt"}, null);
        if (out == null) return all;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        FileInfoEx item = null;
        for (String line : out.split("\n")) {
            int eq = line.indexOf(" = ");
            if (eq == -1) continue;
            String key = line.substring(0, eq);
            String value = line.substring(eq + 3).trim();
            if (key.equals("Path")) {
                item = new FileInfoEx();
                item.fileName = value;
                all.add(item);
            } else if (item == null) {
                continue;
            } else if (key.equals("Size") && value.length() > 0) {
                item.size = Long.parseLong(value);
            } else if (key.equals("Modified") && value.length() >= 19) {
                try {
                    item.lastModified = dateFormat.parse(value.substring(0, 19)).getTime();
                } catch (ParseException e) {
                    item.lastModified = 0;
                }
            } else if (key.equals("Folder")) {
                item.dir = value.equals("+");
            } else if (key.equals("Attributes")) {
                item.dir |= value.startsWith("D");
            }
        }
        return all;
    }

    /**
     * Extracts the entries (all when null), folders with their contents and paths.
     */
    public void extractAll(String[] entries, String[] switches) {
        run("x", switches, entries);
    }

    /**
     * Extracts one entry as extractAll does, then hands the extracted file to another app.
     */
    public void extractSingle(String[] entries, String[] switches) {
        if (run("x", switches, entries) == null) return;
        String dest = getDestFolder();
        for (String s : switches) {
            if (s.startsWith("-o")) dest = s.substring(2);
        }
        File extracted = new File(dest, entries[0]);
        String type = Utils.getMimeTypeForFile(extracted.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(extracted), type == null ? "*/*" : type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast("No activity found");
        }
    }

    /**
     * Adds the paths, each under its last name (folders with their contents), making the archive
     * when it does not exist. Given no paths, it adds nothing (7z would take the working folder).
     */
    public void compressArchive(String[] paths, String[] switches) {
        if (paths.length == 0) return;
        run("a", switches, paths);
        clearEntries();
    }

    public void deleteSelected(String[] entries, String[] switches) {
        run("d", switches, entries);
        clearEntries();
    }

    /**
     * Runs "7z command archive switches -y names" and gives its output, or null after a toast
     * with 7z's message when it fails.
     */
    private String run(String command, String[] switches, String[] names) {
        List<String> cmd = new ArrayList<String>(Arrays.asList("7z", command, archiveFile.getAbsolutePath()));
        cmd.addAll(Arrays.asList(switches));
        cmd.add("-y");
        if (names != null) {
            cmd.addAll(Arrays.asList(names));
        }
        StringBuilder out = new StringBuilder();
        int exit;
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            exit = p.waitFor();
        } catch (Exception e) {
            toast(e.getMessage());
            return null;
        }
        if (exit != 0) {
            toast(errorMessage(out.toString(), exit));
            return null;
        }
        return out.toString();
    }

    /**
     * 7z's output from its first line naming an ERROR on, blank lines left out.
     */
    private static String errorMessage(String out, int exit) {
        StringBuilder msg = new StringBuilder();
        for (String line : out.split("\n")) {
            if (msg.length() == 0 && !line.contains("ERROR")) continue;
            if (line.trim().length() > 0) msg.append(line.trim()).append('\n');
        }
        return msg.length() == 0 ? "7z failed with exit code " + exit : msg.toString().trim();
    }

    private void toast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
