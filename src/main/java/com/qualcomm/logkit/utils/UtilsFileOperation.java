/*
 * Static file helpers: write text, delete recursively, copy, take names and extensions from paths,
 * read a volume's state, and hand a write to a system agent by intent. The write and copy helpers
 * create missing parent folders and report success as a boolean, logging any exception instead of
 * throwing it.
 */
package com.qualcomm.logkit.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.qualcomm.logkit.values.ValuesCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;

public class UtilsFileOperation {

    /**
     * Writes or appends text, making the parent folders first.
     */
    public static boolean writeFile(String path, String text, boolean append) {
        try {
            File file = new File(path);
            // A bare file name has no parent, so mkdirs is skipped instead of being called on
            // null.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileWriter writer = new FileWriter(file, append);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            return true;
        } catch (Exception e) {
            loge(e);
            return false;
        }
    }

    public static boolean removeFile(String path) {
        return removeFile(new File(path));
    }

    /**
     * A folder is removed with its content.
     */
    public static boolean removeFile(File file) {
        // listFiles returns null for a plain file or an unreadable folder, so only folders
        // recurse. Each child's result is ignored, and the final delete fails if any child is
        // still there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFile(child);
            }
        }
        return file.delete();
    }

    public static String getFileNameFromPath(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path is returned; a path ending in a
        // slash gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean copyFile(String src, String dst) {
        return copyFile(new File(src), dst);
    }

    public static boolean copyFile(File src, String dst) {
        try {
            File dstFile = new File(dst);
            if (dstFile.getParentFile() != null) {
                dstFile.getParentFile().mkdirs();
            }
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dstFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            loge(e);
            return false;
        }
    }

    /**
     * The text after the last '.', e.g. "cfg" for "/etc/logmask/qdss.cfg".
     */
    public static String getFileType(String path) {
        // With no '.', the whole string comes back. The search also covers folder names, so
        // "a.b/c" gives "b/c".
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public static String getFileType(File file) {
        // Only the file's name is passed on, so dots in parent folders cannot match.
        return getFileType(file.getName());
    }

    /**
     * The Environment state of the volume holding the path.
     */
    public static String getVolumeSate(Context context, String path) {
        return Environment.getExternalStorageState(new File(path));
    }

    /**
     * Asks the system agent to write a file that the app may not write itself.
     */
    public static boolean writeSystemFiles(Context context, String path, String value) {
        boolean ret = false;
        try {
            Intent mIntent = new Intent();
            mIntent.setAction("android.system.agent");
            // The agent receives one comma-joined string: the WRITE_SYSTEM_FILES command, then the
            // path, then the value.
            mIntent.putExtra("para", ValuesCommon.WRITE_SYSTEM_FILES + "," + path + "," + value);
            context.startService(mIntent);
            // true only means that startService returned without an exception. The agent does the
            // actual write after this call returns.
            ret = true;
        } catch (Exception e) {
            loge(e);
        }
        return ret;
    }

    private static void loge(Object message) {
        Log.e(UtilsFileOperation.class.getSimpleName(), "" + message);
    }
}
