/*
 * Finds a removable storage volume among the app's external files directories, tests whether a
 * directory can be written, and copies single files or the files of one directory with an optional
 * XOR pass. getStorageList filters the directories the platform reports. getExternalStorage picks
 * the largest non-emulated one, and both isExternalSdCardExist and the Context overload of
 * checkHasWriteAccessToSdCard build on that choice. copyDirectory calls copyFile for each plain
 * file, and CopyRealmDbToSdCard uses copyFile to put the default Realm database under an MG folder
 * on primary external storage.
 */
package com.bridenia.Utility;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.system.Os;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.R;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
public class UtilFile {

    public static final String TAG = "UtilFile";
    public static final String EMULATED_DIR_NAME = "emulated";
    private static final String SELF_DIR_NAME = "self";
    private static final String EMULATED_DIR_KNOX = "knox-emulated";
    private static final String SDCARD0_DIR_NAME = "sdcard0";
    private static final String CONTAINER = "container";

    // Returns one app-specific files directory per volume, dropping null entries (volumes not
    // currently available) and paths with a self, knox-emulated, sdcard0 or container segment; the
    // result may be empty.
    private static List<File> getStorageList(Context context) {
        File[] list = ContextCompat.getExternalFilesDirs(context, null);

        List<File> cleanList = new ArrayList<>();

        for (File file : list) {
            if (file == null) continue;
            // Segments are matched with a separator on both sides, so /storage/self/primary/... is
            // dropped but a folder named selfie is kept.
            String absolutePath = file.getPath();
            //忽略掉以下这些
            if (absolutePath.contains(File.separator + SELF_DIR_NAME + File.separator)
                    || absolutePath.contains(File.separator + EMULATED_DIR_KNOX + File.separator)
                    || absolutePath.contains(File.separator + SDCARD0_DIR_NAME + File.separator)
                    || absolutePath.contains(File.separator + CONTAINER + File.separator)) {
                continue;
            }
            cleanList.add(file);
        }

        return cleanList;
    }

    // Returns the filtered directory with the largest total space among those without an emulated
    // segment, or null if none is left. For example, given
    // /storage/emulated/0/Android/data/x/files and /storage/ABCD-1234/Android/data/x/files, only
    // the second is a candidate and is returned. Ties keep the first directory seen, because the
    // size comparison is strict.
    public static File getExternalStorage(Context context) {
        File root = null;
        List<File> list = getStorageList(context);

        for (File file : list) {
            if (file.getPath().contains(File.separator + EMULATED_DIR_NAME + File.separator)) {
                //忽略那些emulated目录
                continue;
            }
            if (root == null) {
                //只保留空间最大的那个文件概述
                root = file;
                continue;
            }
            if (file.getTotalSpace() > root.getTotalSpace()) {
                //只保留空间最大的那个文件概述
                root = file;
            }
        }

        return root;
    }

    public static boolean isExternalSdCardExist(Context context) {
        return getExternalStorage(context) != null;
    }

    // Appends the folder named by the default_notification_channel_id string when the path does
    // not already contain it, then reports whether that folder is writable. A missing folder
    // counts as writable when mkdirs succeeds, an existing directory is tested with 1.tmp, and an
    // existing plain file gives false.
    public static boolean checkHasWriteAccessToSdCard(Context context, File external) {
        if (external == null) {
            // SD card does not exist.
            return false;
        }
        String folderName = context.getResources().getString(R.string.default_notification_channel_id);
        if (!external.getPath().contains(folderName)) {
            external = new File(external, folderName);
        }
        if (!external.exists()) {
            return external.mkdirs();
        } else if (external.isDirectory()) {
            // check write access by creating and deleting a temporary file
            File writeTestFile = new File(external, "1.tmp");
            boolean writeStatus = false;
            try {
                // createNewFile returns false when 1.tmp already exists, so a leftover file fails
                // the check and the && skips the delete.
                writeStatus = writeTestFile.createNewFile() && writeTestFile.delete();
                Log.d(TAG, "file write successfully");
            } catch (IOException e) {
                Log.e(TAG, "Something went wrong : " + e.getMessage(), e);
            }
            return writeStatus;
        } else {
            return false;
        }
    }

    // Runs the same 1.tmp write test on a path string but never creates the directory: a null
    // path, a missing path or a non-directory all return false.
    public static boolean checkHasWriteAccessToSdCard(String dir) {
        File external = null;
        if (dir != null) {
            external = new File(dir);
        }
        if (external == null || !external.isDirectory()) {
            return false;
        }
        // check write access by creating and deleting a temporary file
        File writeTestFile = new File(external, "1.tmp");
        boolean writeStatus = false;
        try {
            writeStatus = writeTestFile.createNewFile() && writeTestFile.delete();
            Log.d(TAG, "file write successfully");
        } catch (IOException e) {
            Log.e(TAG, "Something went wrong : " + e.getMessage(), e);
        }
        return writeStatus;
    }

    // Streams source into dest in 1 KB chunks, truncating dest first. With encrypt set, each byte
    // is XORed with one fixed value, so copying the result again with encrypt restores the
    // original bytes. Any IOException is logged, reported to Crashlytics and turned into false,
    // and dest may be left partly written.
    public static boolean copyFile(File source, File dest, boolean encrypt) {
        try (InputStream is = new FileInputStream(source);
             OutputStream os = new FileOutputStream(dest)) {
            byte[] buff = new byte[1024];
            int len;
            while ((len = is.read(buff)) > 0) {
                if (encrypt) {
                    // XOR every byte with a fixed key
                    int flag = 0x2B;
                    // Only the first len bytes are XORed and written, so stale bytes from a longer
                    // earlier read never reach dest.
                    for (int i = 0; i < len; i++) {
                        buff[i] ^= flag;
                    }
                }

                os.write(buff, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return true;
    }

    // Copies only the plain files directly inside srcDir into destDir, creating destDir if needed;
    // subdirectories are not entered. If srcDir is a file, its parent directory is copied instead.
    // With onlyNumberedFileName, names made only of digits qualify, so 123 passes and 123.txt does
    // not. A failed copy sets the result to false but the loop goes on with the other files.
    public static boolean copyDirectory(File srcDir, File destDir, boolean clearSrc, boolean onlyNumberedFileName, boolean encrypt) {
        if (srcDir == null || destDir == null || !srcDir.exists()) {
            return false;
        }

        if (!srcDir.isDirectory()) {
            srcDir = srcDir.getParentFile();
            if (!srcDir.exists()) {
                return false;
            }
        }

        if (!destDir.exists() && !destDir.mkdirs()) {
            return false;
        }

        boolean success = true;
        // list gives null when srcDir cannot be read, which leaves success true with nothing
        // copied.
        String[] fileNames = Objects.requireNonNull(srcDir).list();
        if (fileNames != null) {
            for (String name : fileNames) {
                File src = new File(srcDir, name);
                if (src.isFile() && (!onlyNumberedFileName || src.getName().matches("\\d+"))) {
                    if (!copyFile(src, new File(destDir, name), encrypt)) {
                        success = false;
                    } else if (clearSrc && new File(destDir, name).exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        src.delete();
                    }
                }
            }
        }

        return success;
    }

    // When external storage is mounted, copies the default Realm file to MG/mg.realm under the
    // primary external storage directory. If that folder can neither be found nor made, it asks
    // for a permission through UtilPermission instead. The Realm instance opened here is closed in
    // finally on every path, and copy errors are only logged and reported.
    public static void CopyRealmDbToSdCard(Activity activity) {
        Realm realm = null;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                realm = Realm.getDefaultInstance();
                File realmFile = new File(realm.getPath());
                if (realmFile.exists()) {
                    try {
                        File externalSD = new File(Environment.getExternalStorageDirectory() + File.separator + "MG" + File.separator);
                        if (externalSD.exists() || externalSD.isDirectory() || externalSD.mkdirs()) {
                            UtilFile.copyFile(realmFile, new File(externalSD.getAbsolutePath() + File.separator + "mg.realm"), false);
                        } else {
                            UtilPermission.requestPermission(activity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /** In seconds since the epoch, as lstat gives it. */
    public static long getLastAccessTime(File file) {
        // Starts from the modification time converted from milliseconds to whole seconds (1500 ms
        // gives 1), so a failed lstat still returns seconds.
        long lastAccessTime = file.lastModified() / 1000;

        try {
            // lstat describes a symbolic link itself rather than its target, and st_atime is
            // already in seconds.
            lastAccessTime = Os.lstat(file.getAbsolutePath()).st_atime;
        } catch (Exception e) {
            Log.e(TAG, "## getLastAccessTime() failed " + e.getMessage() + " for file " + file, e);
        }

        return lastAccessTime;
    }
}
