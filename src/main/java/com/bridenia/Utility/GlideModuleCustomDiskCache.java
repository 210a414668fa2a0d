/*
 * Sets Glide's app-wide image disk cache to a 250 MB LRU cache in the directory given by
 * ProxyCacheFactory.getDefaultImageCacheDir. When an external SD card exists, it first asks
 * UtilPermission for permission.
 */
package com.bridenia.Utility;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

@com.bumptech.glide.annotation.GlideModule
public class GlideModuleCustomDiskCache extends AppGlideModule {

    /**
     * 262,144,000 bytes, which fits in an int.
     */
    public static final int DISK_CACHE_SIZE = 250 * 1024 * 1024; // 250MB

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        if (UtilFile.isExternalSdCardExist(context))
            UtilPermission.requestPermission(null);

        builder.setDiskCache(new DiskLruCacheFactory(ProxyCacheFactory.getDefaultImageCacheDir(context), DISK_CACHE_SIZE));
    }
}
