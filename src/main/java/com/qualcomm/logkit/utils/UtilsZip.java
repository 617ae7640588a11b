/*
 * Builds zip archives from files and folders and extracts them again. The zip overloads all lead
 * to zip(File[], String), which opens one ZipOutputStream and passes each input to compress;
 * compress recurses through folders with compressDir and writes plain files with compressFile,
 * which picks each entry's folder prefix from where the file sits relative to the ValuesSettings
 * paths. unzip writes entries back under a target folder and skips any that would land outside it,
 * while isValidZipFile only checks that a file opens as a zip.
 */
package com.qualcomm.logkit.utils;

import android.util.Log;

import com.qualcomm.logkit.values.ValuesSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UtilsZip {

    public static boolean zip(String[] inputFiles, String outputFile) {
        File[] files = new File[inputFiles.length];
        for (int i = 0; i < inputFiles.length; i++) {
            files[i] = new File(inputFiles[i]);
        }
        return zip(files, outputFile);
    }

    public static boolean zip(String inputFile, String outputFile) {
        String[] inputFiles = new String[1];
        inputFiles[0] = inputFile;
        return zip(inputFiles, outputFile);
    }

    public static boolean zip(File[] inputFiles, String outputFile) {
        boolean result = false;
        boolean ret = true;
        // outputFile must contain a parent folder; it is created when missing, and the method
        // fails if that cannot be done.
        File outDirectoryFile = new File(outputFile).getParentFile();
        if (!outDirectoryFile.exists()) {
            if (!outDirectoryFile.mkdirs()) {
                logd(outDirectoryFile.getName() + " not exist!");
                return false;
            }
        }
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile))) {
            for (int i = 0; i < inputFiles.length; i++) {
                File file = inputFiles[i];

                System.out.println("file:" + file.getName());

                // A missing input returns false at once; the stream still closes, leaving a
                // partial archive with the earlier entries on disk.
                if (!file.exists()) {
                    logd(file.getName() + " not exist!");
                    return false;
                }

                // The first input that fails stops the loop, so later inputs are not added.
                ret = compress(file, zipOutputStream);
                if (!ret) {
                    break;
                }
            }

            result = ret;
        } catch (Exception e) {
            logd(e);
            result = false;
        }
        return result;
    }

    private static boolean compress(File file, ZipOutputStream zipOutputStream) {
        boolean ret = true;

        if (!file.exists()) {
            logd(file.getName() + " not exist!");
            ret = false;
        } else if (file.isDirectory()) {
            logd("compress:" + file.getName());
            ret = compressDir(file, zipOutputStream);
        } else {
            logd("compress:" + file.getName());
            ret = compressFile(file, zipOutputStream);
        }

        return ret;
    }

    /**
     * Folders produce no entries of their own, so an empty folder adds nothing to the archive.
     */
    private static boolean compressDir(File dir, ZipOutputStream zipOutputStream) {
        boolean ret = true;

        if (!dir.exists()) {
            ret = false;
        } else {

            File[] files = dir.listFiles();

            for (int i = 0; i < files.length; i++) {
                // The &= still calls compress for every child after a failure and reports false if
                // any child failed.
                ret &= compress(files[i], zipOutputStream);
            }

        }

        return ret;
    }

    private static boolean compressFile(File file, ZipOutputStream zipOutputStream) {
        boolean result = false;
        boolean ret = true;
        String zipEntryPath = "";
        String root = ValuesSettings.ROOT_LOGPATH;

        if (!file.exists()) {
            logd(file.getName() + " not exist!");
        } else {
            // Files in folders under ROOT_LOGPATH keep their relative folder:
            // /storage/sdcard1/logs/adb/x.txt becomes entry "adb/x.txt", while a file directly in
            // /storage/sdcard1/logs gets no prefix at all.
            if (file.getParent().startsWith(ValuesSettings.ROOT_LOGPATH)) {
                if (file.getParent().length() > root.length() + 1) {
                    zipEntryPath = file.getParent()
                            .substring(file.getParent().indexOf(root) +
                                    root.length() + 1) + "/";
                }
            } else if (file.getParent().startsWith(ValuesSettings.SDCARD_ROOT)) {
                // Other files under SDCARD_ROOT, such as /storage/sdcard1/rtcookie.txt, go to
                // "crash/"; anything else, such as RUNTIME_PATH, goes to "runtime/". Only the file
                // name follows the prefix, so two such files with the same name collide.
                zipEntryPath = "crash/";
            } else {
                zipEntryPath = "runtime/";
            }


            try (BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(new FileInputStream(file))) {
                ZipEntry zipEntry = new ZipEntry(zipEntryPath + file.getName());
                // putNextEntry closes any entry still open, so each file's entry ends when the
                // next one starts.
                zipOutputStream.putNextEntry(zipEntry);

                int byteCount = 0;
                // 2 << 10 gives a 2048-byte buffer.
                byte[] buffer = new byte[2 << 10];
                while ((byteCount = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                    zipOutputStream.write(buffer, 0, byteCount);
                }

            } catch (Exception e) {
                // A repeated entry is passed over, whichever message the runtime gives it.
                if (e.getMessage().contains("already exists")
                        || e.getMessage().contains("duplicate entry")) {
                    ret = true;
                    return ret;
                } else {
                    logd(e);                    ret = false;
                }
            }

            // Apart from the duplicate case, which returns true earlier, result ends false when
            // the file is missing or the copy throws.
            result = ret;
        }

        return result;
    }

    public static boolean unzip(String srcZipPath, String dstDirPath) {
        boolean result = false;

        File dstDir = new File(dstDirPath);
        if (!dstDir.exists()) {
            // The mkdirs result is not checked; if the folder is still missing, later writes fail
            // with IOException.
            dstDir.mkdirs();
        }

        try (ZipFile srcZip = new ZipFile(srcZipPath)) {
            Enumeration zipEntries = srcZip.entries();
            byte[] buffer = new byte[1024];
            // The trailing separator makes the prefix test exact, so a sibling such as "/out2"
            // does not pass as inside "/out".
            String dstDirCanonical = dstDir.getCanonicalPath() + File.separator;

            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
                // Skip entries that would be written outside the target directory
                if (!new File(dstDir, zipEntry.getName()).getCanonicalPath().startsWith(dstDirCanonical)) {
                    loge("Skip entry outside target dir: " + zipEntry.getName());
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    File file = new File(dstDirPath, zipEntry.getName());
                    // mkdir makes only one level; files get their parents at the other branch.
                    file.mkdir();
                } else {
                    // Entries may come without entries for their folders, as zip() writes them.
                    File file = new File(dstDir, zipEntry.getName());
                    file.getParentFile().mkdirs();
                    try (OutputStream outputStream =
                            new BufferedOutputStream(new FileOutputStream(file));
                         InputStream inputStream =
                            new BufferedInputStream(srcZip.getInputStream(zipEntry))) {

                        int count = 0;
                        while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }
                    }
                }
            }

            // An IOException part way through returns false but leaves the entries already
            // written.
            result = true;
        } catch (IOException e) {
            loge(e);
        }

        return result;
    }

    public static boolean isValidZipFile(File file) {
        boolean ret = false;
        try {
            // Opening the file as a ZipFile is the entire check; any IOException, including a
            // missing file, gives false with nothing logged.
            ZipFile zipFile = new ZipFile(file);
            zipFile.close();
            ret = true;
        } catch (IOException e) {
        }
        return ret;
    }

    public static boolean isValidZipFile(String file) {
        boolean ret = false;
        try {
            ZipFile zipFile = new ZipFile(file);
            zipFile.close();
            ret = true;
        } catch (IOException e) {
            // The String overload also prints the stack trace, unlike the File overload.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes at info level under tag "UtilsZip", prefixed with the calling method's name taken
     * from stack frame 3.
     */
    private static void logd(Object message) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        message = "[" + mMethodName + "] " + message;

        Log.i("UtilsZip", "" + message);
    }

    private static void loge(Object e) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        e = "[" + mMethodName + "] " + e;

        Log.e("UtilsZip", "" + e);

    }
}
