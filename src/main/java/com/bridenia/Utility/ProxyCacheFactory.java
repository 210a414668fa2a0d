/*
 * Finds, copies and deletes media files named by a decimal media id across four folders: the
 * proxy's "video-cache" under the app cache dir, a video directory the user can choose (saved in
 * shared preferences), a "video-cache" under the app files dir, and a resource-named folder on
 * external storage. One HttpProxyCacheServer is kept in a static field and built lazily by
 * getProxy; its cache files are named by the IntroId query parameter of the streamed URL. Lookups
 * walk the folders in a fixed order and may fall back to copying out of the proxy cache.
 * TransferFilesFromOldVersion copies the files-dir and external folders into the default media
 * folder on a background thread.
 */
package com.bridenia.Utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.R;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class ProxyCacheFactory {
    /**
     * Process-wide proxy; null until the first getProxy call, and replaced with a new instance
     * every time setVideoCacheDir runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static HttpProxyCacheServer sharedProxy;
    private static final String TAG = "ProxyCacheFactory";

    private ProxyCacheFactory() {
    }

    /**
     * Builds the proxy with newProxy on first use; later calls return the same instance and ignore
     * their context argument until setVideoCacheDir replaces it.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        HttpProxyCacheServer proxy = sharedProxy;
        if (proxy == null) {
            proxy = newProxy(context);
            sharedProxy = proxy;
        }
        return proxy;
    }

    /**
     * Stores cached streams under the path from getCacheDirVideoCache and names them with
     * MyCacheFileNameGenerator, which is the folder isCacheFileExist and the copy helpers search.
     */
    private static HttpProxyCacheServer newProxy(Context context) {
        return new HttpProxyCacheServer.Builder(context)
                .cacheDirectory(new File(getCacheDirVideoCache(context)))
                .fileNameGenerator(new MyCacheFileNameGenerator())
                .build();
    }

    /**
     * Asks the shared proxy whether the URL is already cached, creating the proxy first if none
     * exists.
     */
    public boolean checkCachedState(Context context, String videoUrl) {
        return getProxy(context).isCached(videoUrl);
    }

    /**
     * Saves the path under "cacheFilesPath", the key getVideoDir reads, then builds a fresh shared
     * proxy. apply() updates the in-memory preferences at once, so getVideoDir sees the new path
     * immediately even though the disk write is asynchronous.
     */
    public static void setVideoCacheDir(Context context,String path) {
        SharedPreferences sp = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("cacheFilesPath",path);
        editor.apply();
        sharedProxy = newProxy(context);
    }

    /**
     * Returns a folder named by the default_notification_channel_id string inside the external
     * storage root from UtilFile, or null when that root is null; callers either check for null or
     * first confirm an SD card exists.
     */
    public static File getExternalStorageCacheDir(Context context) {
        File AndroidSDCardDir = UtilFile.getExternalStorage(context);
        if (AndroidSDCardDir == null)
            return null;
        return new File(AndroidSDCardDir, context.getResources().getString(R.string.default_notification_channel_id));
    }

    /**
     * Uses the external storage root when it is mounted and the data directory otherwise, then
     * appends the same resource-named folder. If the folder is missing it is created with parents,
     * but the mkdirs result is not checked.
     */
    @SuppressLint("SdCardPath")
    public static File getDefaultMediaFolderPath(Context context) {
        File mediaFile;
        if (Environment.getExternalStorageState() != null &&
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            mediaFile = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.default_notification_channel_id));
        else
            mediaFile = new File(Environment.getDataDirectory(), context.getResources().getString(R.string.default_notification_channel_id));
        if (!mediaFile.exists()) {
            UtilPermission.requestPermission(null);
            mediaFile.mkdirs();
        }
        return mediaFile;
    }

    /**
     * Returns "<app cache dir>/video-cache" as a string, the proxy's cache folder.
     */
    @SuppressLint("SdCardPath")
    public static String getCacheDirVideoCache(Context context) {
        File directory = context.getCacheDir();
        String path = directory + File.separator + "video-cache";
        // Rewrites the path prefix, so "/data/user/0/pkg/cache/video-cache" becomes
        // "/data/data/pkg/cache/video-cache"; any other prefix is left unchanged.
        if (path.contains("/data/user/0/"))
            path = path.replace("/data/user/0/", "/data/data/");
        return path;
    }

    /**
     * Same as getCacheDirVideoCache but rooted at the app files dir, which the system does not
     * clear as cache; it is one of the folders searched by the lookup helpers and copied by
     * TransferFilesFromOldVersion.
     */
    @SuppressLint("SdCardPath")
    public static String getDataDirVideoCache(Context context) {
        File directory = context.getFilesDir();
        String path = directory + File.separator + "video-cache";
        if (path.contains("/data/user/0/"))
            path = path.replace("/data/user/0/", "/data/data/");
        return path;
    }

    /**
     * Uses the external folder when UtilFile reports an SD card, otherwise "<files
     * dir>/image-cache" with the same prefix rewrite; requireNonNull throws if the SD check passes
     * but the external root still resolves to null.
     */
    public static String getDefaultImageCacheDir(Context context) {
        if (UtilFile.isExternalSdCardExist(context))
            return Objects.requireNonNull(getExternalStorageCacheDir(context)).getPath();
        String path = context.getFilesDir() + File.separator + "image-cache";
        if (path.contains("/data/user/0/"))
            path = path.replace("/data/user/0/", "/data/data/");
        return path;
    }

    /**
     * Finds Glide's download folder by loading a known image as a File and taking its parent.
     * submit().get() blocks until the load completes, so this belongs on a background thread; any
     * failure yields an empty string.
     */
    public static String getCurrentImageCacheDir(Context context) {
        String filePath;
        try {
            File cacheFile = Glide.with(context).asFile().load(Constant.BASE_URL + "/images/calendar.png").submit().get();
            filePath = cacheFile.getParent();
        } catch (Exception e) {
            e.printStackTrace();
            filePath = "";
        }
        return filePath;
    }

    /**
     * Returns the path saved by setVideoCacheDir, or the default media folder when none is stored.
     * getDefaultMediaFolderPath runs on every call, so the default folder is created even when a
     * custom path is set.
     */
    public static File getVideoDir(Context context) {
        String defaultDirPath = getDefaultMediaFolderPath(context).getPath();
        SharedPreferences sp = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        return new File(sp.getString("cacheFilesPath", defaultDirPath));
    }

    /**
     * Looks only in the proxy's cache folder, e.g. id 42 checks ".../video-cache/42"; a missing
     * folder or any exception gives false.
     */
    public static boolean isCacheFileExist(Context context, int MediaFileId) {
        try {
            File cacheDir = new File(getCacheDirVideoCache(context));
            if (cacheDir.exists()) {
                File cacheFile =  new File(cacheDir, Integer.toString(MediaFileId));
                return cacheFile.exists();
            }
        } catch (Exception e) {
            Log.e(TAG, "isCacheFileExist: ", e);
        }
        return false;
    }

    /**
     * Checks the video directory, the files-dir video-cache and the external folder in that order,
     * returning true at the first file named by the id. If none has it, the result comes from
     * copyFromCacheToData, so a true answer can mean the file was just copied out of the proxy
     * cache into the video directory.
     */
    public static boolean isDataFileExist(Context context, int MediaFileId) {
        try {
            File dataDir = getVideoDir(context);
            if (dataDir.exists()) {
                File dataFile =  new File(dataDir, Integer.toString(MediaFileId));
                if (dataFile.exists())
                    return true;
            }
            File cacheInternalDir = new File(getDataDirVideoCache(context));
            if (cacheInternalDir.exists()) {
                File cacheInternalFile =  new File(cacheInternalDir, Integer.toString(MediaFileId));
                if (cacheInternalFile.exists())
                    return true;
            }
            File cacheExternalDir = getExternalStorageCacheDir(context);
            if (cacheExternalDir != null && cacheExternalDir.exists()) {
                File cacheExternalFile =  new File(cacheExternalDir, Integer.toString(MediaFileId));
                if (cacheExternalFile.exists())
                    return true;
            }
            return copyFromCacheToData(context, MediaFileId);
        } catch (Exception e) {
            Log.e(TAG, "isCacheFileExist: ", e);
            return false;
        }
    }

    /**
     * True without copying when the video directory already has the file; copies from the proxy
     * cache when only the cache has it; false when neither has it.
     */
    public static boolean copyFromCacheToData(Context context, int MediaFileId) {
        File cacheDir = new File(getCacheDirVideoCache(context));
        File cacheFile =  new File(cacheDir, Integer.toString(MediaFileId));
        File dataDir = getVideoDir(context);
        File dataFile =  new File(dataDir, Integer.toString(MediaFileId));
        if (!dataFile.exists() && cacheFile.exists())
            return UtilFile.copyFile(cacheFile, dataFile, true);
        else
            return dataFile.exists();
    }

    /**
     * Returns true at once if the proxy cache already has the file. Otherwise it copies from the
     * first existing source among the video directory, the files-dir video-cache and the external
     * folder; the video-directory copy passes true as copyFile's last flag while the other two
     * pass false.
     */
    public static boolean copyFromDataToCache(Context context, int MediaFileId) {
        File cacheDir = new File(getCacheDirVideoCache(context));
        File cacheFile =  new File(cacheDir, Integer.toString(MediaFileId));
        if (cacheFile.exists())
            return true;
        File dataDir = getVideoDir(context);
        File dataFile =  new File(dataDir, Integer.toString(MediaFileId));
        if (dataFile.exists())
            return UtilFile.copyFile(dataFile, cacheFile, true);
        File cacheInternalDir = new File(getDataDirVideoCache(context));
        File cacheInternalFile =  new File(cacheInternalDir, Integer.toString(MediaFileId));
        if (cacheInternalFile.exists())
            return UtilFile.copyFile(cacheInternalFile, cacheFile, false);
        File externalDir = getExternalStorageCacheDir(context);
        if (externalDir != null && externalDir.exists()) {
            File externalFile =  new File(externalDir, Integer.toString(MediaFileId));
            if (externalFile.exists())
                return UtilFile.copyFile(externalFile, cacheFile, false);
        }
        return false;
    }

    /**
     * Merges the listings of the video directory, the files-dir video-cache and the external
     * folder in that order. The result is null when no folder yields entries, and an id present in
     * two folders appears twice.
     */
    public static File[] getMediaFileListInDataDirectory(Context context) {
        File dir = getVideoDir(context);
        File[] fileList = null;
        if (dir.exists())
            fileList = dir.listFiles();
        File dataDir = new File(getDataDirVideoCache(context));
        if (dataDir.exists()) {
            File[] files = dataDir.listFiles();
            if (!Util.hasElement(fileList))
                fileList = files;
            else {
                if (Util.hasElement(files)) {
                    // Allocates room for both arrays and appends the new listing after the earlier
                    // entries, e.g. 3 existing files plus 2 new ones give 5 entries with the new
                    // ones at indices 3 and 4.
                    File[] newFileList = new File[fileList.length + files.length];
                    System.arraycopy(fileList, 0, newFileList, 0, fileList.length);
                    System.arraycopy(files, 0, newFileList, fileList.length, files.length);
                    fileList = newFileList;
                }
            }
        }
        dir = getExternalStorageCacheDir(context);
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (!Util.hasElement(fileList))
                fileList = files;
            else {
                if (Util.hasElement(files)) {
                    File[] newFileList = new File[fileList.length + files.length];
                    System.arraycopy(fileList, 0, newFileList, 0, fileList.length);
                    System.arraycopy(files, 0, newFileList, fileList.length, files.length);
                    fileList = newFileList;
                }
            }
        }
        return fileList;
    }

    public static boolean deleteMediaFromCache(Context context, int MediaFileId) {
        // Every location is cleaned, even after an earlier one succeeded
        boolean deletedFromVideoDir = deleteMediaFromCache(getVideoDir(context), MediaFileId);
        boolean deletedFromDataDir = deleteMediaFromCache(new File(getDataDirVideoCache(context)), MediaFileId);
        boolean deletedFromCacheDir = deleteMediaFromCache(new File(getCacheDirVideoCache(context)), MediaFileId);
        boolean deletedFromExternalDir = deleteMediaFromCache(getExternalStorageCacheDir(context), MediaFileId);
        // True when at least one folder removed something for this id; false when nothing was
        // found or deletable anywhere.
        return deletedFromVideoDir || deletedFromDataDir || deletedFromCacheDir || deletedFromExternalDir;
    }

    /**
     * Removes the final file and its two partial files, e.g. for id 7 the names "7", "7.download"
     * and "7.download2". Each exists/delete pair is evaluated separately so all three are
     * attempted; a null or missing dir gives false, and exceptions are logged and reported to
     * Crashlytics.
     */
    private static boolean deleteMediaFromCache(File dir, int MediaFileId) {
        try {
            if (dir != null && dir.exists()) {
                File MediaFile = new File(dir, Integer.toString(MediaFileId));
                File MediaFileTemp = new File(dir, MediaFileId + ".download");
                File MediaFileTemp2 = new File(dir, MediaFileId + ".download2");
                boolean ok1 = MediaFile.exists() && MediaFile.delete();
                boolean ok2 = MediaFileTemp.exists() && MediaFileTemp.delete();
                boolean ok3 = MediaFileTemp2.exists() && MediaFileTemp2.delete();
                return ok1 || ok2 || ok3;
            }
        }catch (Exception e) {
            Log.e(TAG, "deleteFileFromCache: ",e );
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Empties dir recursively but keeps dir itself; when listFiles returns null, as for a
     * non-directory or an I/O error, nothing is deleted.
     */
    private static void cleanDirectory(File dir) throws IOException {
        if (!dir.exists())
            return;

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Deletes a plain file directly, or a directory after emptying it through cleanDirectory; the
     * two methods call each other to handle nested folders.
     */
    private static void delete(File file) throws IOException {
        if (file.isFile()) {
            if(file.exists())
                deleteOrThrow(file);
        } else {
            cleanDirectory(file);
            deleteOrThrow(file);
        }
    }

    /**
     * Turns a failed File.delete into an IOException naming the absolute path; a file that no
     * longer exists is not treated as an error.
     */
    private static void deleteOrThrow(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            String message = String.format("File %s can't be deleted", file.getAbsolutePath());
            throw new IOException(message);
        }
    }

    /**
     * Requests permission, resolves the two source folders and the default media folder (creating
     * it if missing), and starts a background copy only when at least one source has entries. A
     * null activity does nothing.
     */
    public static void TransferFilesFromOldVersion(Activity activity) {
        if (activity == null)
            return;
        UtilPermission.requestPermission(activity);
        File internalDirVideoCache = new File(getDataDirVideoCache(activity));
        File externalDirVideoCache = getExternalStorageCacheDir(activity);
        File mediaFilesDir = getDefaultMediaFolderPath(activity);
        if (
                (internalDirVideoCache.exists() && Util.hasElement(internalDirVideoCache.list())) ||
                        (externalDirVideoCache != null && externalDirVideoCache.exists() && Util.hasElement(externalDirVideoCache.list()))
        )
            AsyncTask.execute(() -> {
                try {
                    // The conditions are checked again inside the task, so a folder emptied before
                    // the task runs is skipped; errors are logged and reported to Crashlytics, not
                    // passed to the caller.
                    if (internalDirVideoCache.exists() && Util.hasElement(internalDirVideoCache.list()))
                        UtilFile.copyDirectory(internalDirVideoCache, mediaFilesDir, true, true, true);
                    if (externalDirVideoCache != null && externalDirVideoCache.exists() && Util.hasElement(externalDirVideoCache.list()))
                        UtilFile.copyDirectory(externalDirVideoCache, mediaFilesDir, true, true, true);
                } catch (Exception e) {
                    Log.e("MyAppInit", "moveMediaFiles: ", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
    }

    /**
     * Names proxy cache files by the IntroId query parameter, e.g. a URL whose query is
     * "IntroId=42" is cached as a file named "42", the same decimal-id naming the other helpers
     * look for. getQueryParameter returns null when the URL has no such parameter.
     */
    static class MyCacheFileNameGenerator implements FileNameGenerator {
        @Override
        public String generate(String url) {
            return GetMediaFile(url);
        }

        public String GetMediaFile(String url) {
            Uri uri = Uri.parse(url);
            return uri.getQueryParameter("IntroId");
        }
    }
}
