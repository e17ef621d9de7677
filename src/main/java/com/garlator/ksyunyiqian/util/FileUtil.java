package com.garlator.ksyunyiqian.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Filesystem and asset helpers: reading asset text, file contents as bytes or
 * Base64, and listing sub-directories.
 */
public class FileUtil {
    /**
     * Lists the names of all non-hidden sub-directories directly under the given path.
     *
     * @param rootPath directory to scan
     * @return sub-directory names (hidden dirs whose names start with '.' are skipped)
     */
    public static List<String> listSubDirectories(String  rootPath) {
        List<String> allFolders = new ArrayList<String>();
        SecurityManager checker = new SecurityManager();
        File path = new File(rootPath);
        checker.checkRead(rootPath);
        File[] files = path.listFiles();
        // A missing path, a plain file or a folder that cannot be listed yields an empty list.
        // listFiles guarantees no order, so the names come back unsorted.
        if (path.isDirectory() && files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    allFolders.add(file.getName());
                }
            }
        }

        return allFolders;
    }

    /** Reads an asset file from the APK assets directory and returns its UTF-8 text, or "" on error. */
    public static String readAssetText(Context context, String fileName) {
        try {
            // Any IOException, a missing asset included, ends at the empty-string return below.
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "utf-8");
        } catch (IOException e) {
        }
        return "";
    }

    /**
     * Reads an entire file into a byte array.
     *
     * @param filePath absolute path of the file
     * @return file contents, or null if the file does not exist or cannot be read
     */
    public static byte[] readFileBytes(String filePath) {
        InputStream in = null;
        try {
            File f = new File(filePath);
            // A missing file returns null, while an existing empty file returns an empty array.
            if (!f.exists()) {
                return null;
            }

            in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 512-byte chunks until read returns -1, so files of any length are
            // collected.
            byte[] temp = new byte[512];
            int size = 0;
            while ((size = in.read(temp)) != -1) {
                bos.write(temp, 0, size);
            }
            bos.close();
            in.close();
            return bos.toByteArray();
        } catch (Exception e) {
            // Any read failure also maps to null.
            return null;
        }
    }

    /** Reads a file and returns its contents Base64-encoded as a string, or "" on error. */
    public static String readFileBase64(String filePath) {
        InputStream in = null;
        try {
            File f = new File(filePath);
            // NO_WRAP produces a single line with no line breaks. A missing file, an empty file
            // and a read error all give an empty string.
            if (!f.exists()) {
                return "";
            }

            in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] temp = new byte[512];
            int size = 0;
            while ((size = in.read(temp)) != -1) {
                bos.write(temp, 0, size);
            }
            bos.close();
            in.close();
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
