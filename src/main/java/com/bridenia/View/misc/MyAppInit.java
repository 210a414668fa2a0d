/*
 * Sets up the application process once at start-up. onCreate fills shared Constant fields from
 * string resources, checks the on-disk Realm schema version before installing the default Realm
 * configuration with its migration, and installs a default font for inflated views. It then starts
 * a background thread that initialises Firebase, deletes stale video cache files and moves the
 * video cache directory off legacy locations. attachBaseContext and onConfigurationChanged apply
 * the app language to the context.
 */
package com.bridenia.View.misc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.MyMigration;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilFile;
import com.bridenia.Utility.UtilMedia;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.Calendar;

public class MyAppInit extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // The language is applied to the base context before it is attached, so resources resolve
        // in the chosen locale; MultiDex is installed only after the context exists.
        super.attachBaseContext(Util.SetLanguage(base));
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.SetLanguage(MyAppInit.this);
    }

    /**
     * Set in onCreate, so getAppContext returns null until the Application has been created.
     */
    private static Context mContext;
    public static Context getAppContext() {
        return MyAppInit.mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Constant.BASE_URL = getResources().getString(R.string.base_url);
        Constant.BASE_URL_DOWNLOAD = getResources().getString(R.string.base_url_download);
        // Takes the host text between "://" and the first dot: a base URL with scheme "https" and
        // host "media.host" gives BASE_URL + "/app/media.apk".
        Constant.App_URL = Constant.BASE_URL+ "/app/" + Constant.BASE_URL.substring(Constant.BASE_URL.indexOf("://")+3, Constant.BASE_URL.indexOf('.')) + ".apk";
        Constant.Update_log_URL = Constant.BASE_URL+ "/app/update.json";
        Constant.Logo_Drawer_id = getResources().getString(R.string.domain).toLowerCase().startsWith("kalam") ? R.drawable.main_logo2 : R.drawable.main_logo;
        Constant.Logo_Launcher_Drawer_id = getResources().getString(R.string.domain).toLowerCase().startsWith("kalam") ? R.mipmap.ic_launcher2_round : R.mipmap.ic_launcher_round;
        Constant.showCreditIcon = !getResources().getString(R.string.domain).toLowerCase().startsWith("hodaat");

        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("mg.realm")
                .build();
        // DynamicRealm opens the file without a schema or migration, so the stored version can be
        // read before any migration runs. It is closed before the default configuration is
        // installed.
        DynamicRealm realm = DynamicRealm.getInstance(config);
        long currentVersion = realm.getVersion();
        realm.close();
        // Media info is synced again only for a file stored below version 3.
        boolean syncMediaInfo = currentVersion < 3;
        // Files stored below version 3 have their saved base-info fetch time reset to 0.
        if (currentVersion<3) {
            SharedPreferences preferences = getSharedPreferences(Constant.PreferencesKey, MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("lastDateOfFetchingBaseInfo", 0);
            editor.apply();
        }

        // Version 3 must match the version checked above; MyMigration upgrades older files when
        // the default Realm is first opened.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name("mg.realm")
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .schemaVersion(3)
                .migration(new MyMigration())
                .build());
        if (syncMediaInfo) UtilMedia.syncMediaInfo(this);

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("Samim-FD.ttf")
                                .setFontAttrId(R.attr.fontPath)
                        .build()
                ))
                .build());

        // Everything below runs off the main thread, so onCreate returns without waiting for
        // Firebase or file work.
        new Thread(() -> {
            FirebaseApp.initializeApp(this);
            MyFirebaseMessagingService.SubscribeToTopic(this);
            FirebaseApp.getInstance().setDataCollectionDefaultEnabled(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            File videoCacheDir = new File(ProxyCacheFactory.getCacheDirVideoCache(this));
            try {
                if (!videoCacheDir.exists()) videoCacheDir.mkdir();
                File[] cacheFileList = videoCacheDir.listFiles();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -7);
                // The cutoff is seven days before now, in seconds since the epoch.
                long lastAccessTime = calendar.getTime().getTime()/1000;
                for (File cacheFile: cacheFileList) {
                    // Only non-empty files named by digits, optionally followed by ".download" or
                    // ".download2", and last accessed before the cutoff are deleted. Other files
                    // are kept.
                    if (cacheFile.length() > 0 && cacheFile.getName().matches("\\d+(\\.download2?)?") && UtilFile.getLastAccessTime(cacheFile)<lastAccessTime) {
                        cacheFile.delete();
                    }
                }
            } catch (Exception ex) {
                Log.e("MyAppInit", "removeOldCacheFiles: ", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            File dataDirCache = new File(ProxyCacheFactory.getDataDirVideoCache(this));
            File oldCache = ProxyCacheFactory.getExternalStorageCacheDir(this);
            File newCache = ProxyCacheFactory.getDefaultMediaFolderPath(this);
            String curPath = ProxyCacheFactory.getVideoDir(this).getPath();
            // If the current video directory is the cache directory, the data-directory cache or
            // the old external cache, it is switched to the default media folder. Any other chosen
            // path is left alone.
            if (curPath.equals(videoCacheDir.getPath()) || curPath.equals(dataDirCache.getPath()) || oldCache!=null && oldCache.getPath().equals(curPath)) {
                ProxyCacheFactory.setVideoCacheDir(this, newCache.getPath());
            }
        }).start();
    }

}
