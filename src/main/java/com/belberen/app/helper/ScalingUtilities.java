/*
 * Scales pictures in two steps that share one ScalingLogic. decodeResource reads only the bounds,
 * picks a power-of-two inSampleSize with calculateSampleSize and decodes, so the bitmap stays at
 * least as large as the target on the side that limits it. createScaledBitmap then draws that
 * bitmap onto a new ARGB_8888 bitmap, mapping the calculateSrcRect part of the source onto the
 * calculateDstRect area. All methods are static and keep no state.
 */
package com.belberen.app.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

//-----------------------------------------------------------------------------
// Decoding and scaling of pictures to a wanted size
//-----------------------------------------------------------------------------
public class ScalingUtilities {

    /**
     * FIT keeps the whole picture inside the wanted size; CROP fills the wanted size and cuts off
     * what sticks out, keeping the centre.
     */
    public enum ScalingLogic {
        FIT, CROP
    }

    /**
     * Decodes a drawable resource by a power-of-two sample size, so the result is no smaller than
     * needed for dstWidth x dstHeight under the given logic. The result is not yet scaled exactly.
     */
    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight,
                                        ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Reset so the second call decodes pixels rather than only the bounds again.
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight,
                dstWidth, dstHeight, scalingLogic);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * A new bitmap of dstWidth x dstHeight (FIT: no larger than that, keeping the aspect ratio),
     * so the caller may recycle the source afterwards.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
                                            ScalingLogic scalingLogic) {
        Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(),
                dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(),
                dstWidth, dstHeight, scalingLogic);
        // dstRect always starts at 0,0, so its width and height are the size of the new bitmap.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        // FILTER_BITMAP_FLAG turns on bilinear filtering, which smooths the result when the bitmap
        // is scaled.
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth,
                                           int dstHeight, ScalingLogic scalingLogic) {
        float srcAspect = (float) srcWidth / (float) srcHeight;
        float dstAspect = (float) dstWidth / (float) dstHeight;
        // FIT is bound by the side that fills first, CROP by the side that fills last.
        boolean byWidth = (scalingLogic == ScalingLogic.FIT) == (srcAspect > dstAspect);
        // Integer division; dstWidth and dstHeight must be positive, because a zero divisor throws
        // ArithmeticException.
        int ratio = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
        int sampleSize = 1;
        // Takes the largest power of two not above the ratio: 5 gives 4 (a 500x250 decode), 2
        // gives 2 (1000x500), and 0 or 1 give 1.
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The part of the source that is drawn: all of it for FIT, the centred part with the wanted
     * aspect ratio for CROP.
     */
    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                         ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            float srcAspect = (float) srcWidth / (float) srcHeight;
            float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                // CROP with a wider source, for example 2000x1000 into 400x400: width 1000 at left
                // 500, giving Rect(500, 0, 1500, 1000).
                int srcRectWidth = (int) (srcHeight * dstAspect);
                int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                // A taller source keeps the full width and cuts the height equally from top and
                // bottom.
                int srcRectHeight = (int) (srcWidth / dstAspect);
                int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        }
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    /**
     * The size of the result: the wanted size for CROP, the source shrunk into it for FIT.
     */
    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                         ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            float srcAspect = (float) srcWidth / (float) srcHeight;
            float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                // FIT example: 2000x1000 into 400x400 gives 400x200. Math.max keeps each side at
                // least 1 pixel, because Bitmap.createBitmap rejects a zero size.
                return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            } else {
                return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
            }
        }
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
