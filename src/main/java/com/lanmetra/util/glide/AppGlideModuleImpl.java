/*
 * Registers the app's model loaders with Glide, so ImageLoader's GlideUrl and CacheItem models can
 * be loaded as streams.
 */
package com.lanmetra.util.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.lanmetra.util.cache.CacheItem;

import java.io.InputStream;

import network.GlideUrl;

/** The app's Glide module: GlideUrls are fetched by the project's downloader, CacheItems read from LocalCache. */
@GlideModule
public final class AppGlideModuleImpl extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // prepend puts this loader ahead of any other loader registered for the same model class.
        registry.prepend(GlideUrl.class, InputStream.class, new GlideUrlModelLoader.GlideUrlLoaderFactory());
        registry.append(CacheItem.class, InputStream.class, new CacheItemModelLoader.CacheItemLoaderFactory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from looking for modules declared in the manifest.
        return false;
    }
}
