/*
 * Loads remote images into Volley NetworkImageViews with placeholder handling, and decodes
 * resource bitmaps at a reduced sample size. load shows the preset drawable when there is no URL
 * or the URL does not start with http; otherwise it hands the URL, preset and fallback ids to the
 * shared ImageCacheManager loader. decodeSampledBitmapFromResource reads the bounds first, gets
 * inSampleSize from calculateInSampleSize and then decodes in RGB_565.
 */
package com.evletra.expert.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.NetworkImageView;
import com.evletra.expert.utils.cache.ImageCacheManager;

public class ImageUtils {

    /**
     * Filled from the app context on the first load call and reused afterwards.
     */
    private static Resources mResources;


    public static void load(NetworkImageView imageView, String imageUrl, int defaultFallback, int defaultPreset) {
        if (imageView == null) {
            return;
        }

        if (mResources == null) {
            mResources = Utils.getContext().getResources();
        }

        // With no URL and a preset of 0, the view is not touched and keeps whatever image it had.
        if (defaultPreset != 0 && imageUrl == null) {
            imageView.setImageDrawable(mResources.getDrawable(defaultPreset));
        } else if (imageUrl != null) {
            // Any string starting with http, including https, goes to the network loader; the
            // preset shows while loading and the fallback shows on error.
            if(imageUrl.startsWith("http") && imageUrl != null) {
                imageView.setDefaultImageResId(defaultPreset);
                imageView.setErrorImageResId(defaultFallback);
                imageView.setImageUrl(imageUrl, ImageCacheManager.getInstance().getImageLoader());
            } else if(defaultPreset != 0){
                imageView.setImageDrawable(mResources.getDrawable(defaultPreset));
            }
        }
    }

    public static void load(NetworkImageView imageView, String imageUrl) {
        load(imageView, imageUrl, 0, 0);
    }

    /**
     * Reads the bounds from options. Starts from the smaller of the rounded height and width
     * ratios (at least 1), then multiplies that by 1, 2, 3 and so on until the estimated size of
     * the sampled decode fits in free heap. Example: 4000x3000 into 1000x1000 gives ratios 4 and
     * 3, so the first try is 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        final long freeMemory = Runtime.getRuntime().freeMemory();
        // Estimates 16 bytes per pixel for the full-size image, since inSampleSize is still 1
        // here.
        final long decodedMemory = height * width * inSampleSize * inSampleSize * 4 * 4;

        // Sampling also applies when the image already fits the requested size but the estimate
        // exceeds free memory; the ratios then round to 0 and are raised to 1 before the
        // multiplier is applied.
        if (height > reqHeight || width > reqWidth || decodedMemory > freeMemory) {
            int multiplier = 1;
            do {
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
                inSampleSize = Math.max(inSampleSize, 1) * multiplier;
                multiplier++;
            } while (height * width / (inSampleSize * inSampleSize) * 4 * 4 > freeMemory);
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth,
                                                         int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The second decode uses the chosen sample size; RGB_565 takes 2 bytes per pixel instead
        // of 4 and has no alpha.
        options.inJustDecodeBounds = false;
        options.inPurgeable=true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
