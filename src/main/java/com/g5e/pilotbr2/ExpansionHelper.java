package com.g5e.pilotbr2;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the files inside the main APK expansion file, main.<versionCode>.<package>.obb in the
 * app's OBB folder: a zip whose media are stored uncompressed, so each one is a plain range of
 * the expansion file. Without an expansion file there are no files.
 */
public class ExpansionHelper {

    private static File entriesFile;
    private static Map<String, ZipArchiveEntry> entries;

    private static File getMainExpansionFile() throws Exception {
        String packageName = App.sActivity.getPackageName();
        int versionCode = App.sActivity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        return new File(App.sActivity.getObbDir(), "main." + versionCode + "." + packageName + ".obb");
    }

    /**
     * The entries by name, read once per expansion file: it does not change while the game runs.
     */
    private static synchronized Map<String, ZipArchiveEntry> getEntries() {
        try {
            File file = getMainExpansionFile();
            if (!file.isFile()) {
                return Collections.emptyMap();
            }
            if (!file.equals(entriesFile)) {
                Map<String, ZipArchiveEntry> read = new LinkedHashMap<>();
                try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
                    for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                        read.put(entry.getName(), entry);
                    }
                }
                entries = read;
                entriesFile = file;
            }
            return entries;
        } catch (Exception e) {
            Utils.error("Failed to read the expansion file", e);
            return Collections.emptyMap();
        }
    }

    public static List<String> getExpansionFiles() {
        return new ArrayList<>(getEntries().keySet());
    }

    public static boolean containFile(String name) {
        return getEntries().containsKey(name);
    }

    /**
     * A descriptor over the expansion file at the entry's data, or null when there is no such
     * entry.
     */
    public static AssetFileDescriptor getAssetFileDescriptor(String name) {
        ZipArchiveEntry entry = getEntries().get(name);
        if (entry == null) {
            return null;
        }
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(getMainExpansionFile(), ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, entry.getDataOffset(), entry.getCompressedSize());
        } catch (Exception e) {
            Utils.error("Failed to open " + name, e);
            return null;
        }
    }
}
