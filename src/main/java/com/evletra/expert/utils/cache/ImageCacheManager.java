package com.evletra.expert.utils.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.evletra.expert.sync.ApiHelper;

/**
 * Holds the single image loader of the app: it fetches through ApiHelper's queue and keeps an
 * in-memory LRU cache of the decoded pictures.
 */
public class ImageCacheManager {

    /**
     * An eighth of the heap the VM may use, in kilobytes.
     */
    private static final int CACHE_SIZE_KB = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

    private static ImageCacheManager mInstance = null;

    private ImageLoader mImageLoader;

    private ImageCacheManager() {
        mImageLoader = new ImageLoader(ApiHelper.getInstance().getRequestQueue(), new BitmapLruImageCache(CACHE_SIZE_KB));
    }

    public static ImageCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageCacheManager();
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Sized by the bytes of each bitmap, in kilobytes.
     */
    private static class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        public BitmapLruImageCache(int maxSizeKb) {
            super(maxSizeKb);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
