/*
 * Configures Glide to keep its disk cache in the app's internal cache directory, capped at 300 MiB
 * (314,572,800 bytes), and registers no extra components.
 */
package com.solsalor.android.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull com.bumptech.glide.GlideBuilder builder) {
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, 300 * 1024 * 1024));
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.Registry registry) {

    }
}
