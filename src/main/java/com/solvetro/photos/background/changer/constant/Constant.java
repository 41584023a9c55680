package com.solvetro.photos.background.changer.constant;

import android.graphics.Bitmap;

import com.solvetro.photos.background.changer.ScalingUtilities;

/**
 * Holds the photo being edited. The launcher sets it and every DrawView the editor builds is
 * made from it.
 */
public class Constant {
    private static Bitmap bitmap;

    public static Bitmap getBitmap() {
        return bitmap;
    }

    public static void setBitmap(Bitmap bitmap) {
        Constant.bitmap = bitmap;
    }

    /**
     * FIT returns the largest copy of the photo with its own aspect ratio that fits dstWidth by
     * dstHeight. For example, 400x200 into 320x400 gives 320x160.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap,
                                            ScalingUtilities.ScalingLogic scalingLogic,
                                            int dstWidth, int dstHeight) {
        int width = unscaledBitmap.getWidth();
        int height = unscaledBitmap.getHeight();
        // Comparing the cross products compares the two aspect ratios without rounding.
        if ((long) width * dstHeight > (long) height * dstWidth) {
            return Bitmap.createScaledBitmap(unscaledBitmap, dstWidth,
                    (int) ((long) height * dstWidth / width), true);
        }
        return Bitmap.createScaledBitmap(unscaledBitmap,
                (int) ((long) width * dstHeight / height), dstHeight, true);
    }
}
