package com.garlator.ksyunyiqian.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.ColorInt;

/**
 * Bitmap processing helpers for seal/signature images: cropping transparent
 * edges, scaling to a maximum size, and binarising by luminance threshold.
 */
public class BitmapUtil {
    /**
     * Crops a bitmap to the bounding box of non-transparent pixels, removing
     * surrounding alpha holes. Returns the input unchanged if no usable content bounds are found.
     */
    public static Bitmap cropTransparentEdges(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int top = height;
        int bottom = 0;
        int left = width;
        int right = 0;
        for(int i = 0;i < width;i++)
        {
            for(int j = 0;j < height;j++)
            {
                // Only the all-zero value counts as empty. A transparent pixel with non-zero
                // colour bits is treated as content.
                if(bitmap.getPixel(i, j) != 0)
                {
                    left = (i < left)? i : left;
                    top = (j < top)? j : top;
                    right = (i > right)? i : right;
                    bottom = ( j > bottom)? j : bottom;
                }
            }
        }

        // This is also true when nothing was found, since left stays at width and right at 0. The
        // input is returned unchanged as well when the content spans a single column or row.
        if (right <= left || bottom <= top) {
            return bitmap;
        }

        // The bounds are inclusive, hence the +1: left 2 and right 5 give a width of 4.
        return Bitmap.createBitmap(bitmap, left, top, right-left+1, bottom-top+1);
    }

    /** Scales the bitmap so its larger dimension equals maxSize, preserving aspect ratio; returns the input if already within maxSize. */
    public static Bitmap scaleToMax(Bitmap bitmap, int maxSize) {
        if(maxSize >= bitmap.getWidth() && maxSize >= bitmap.getHeight()){
            return bitmap;
        }
        // A ratio above 1 means landscape, so the width is capped and the height follows. For
        // example, 1000x500 with maxSize 200 gives 200x100, with fractions truncated.
        float ratio = (float)bitmap.getWidth() / bitmap.getHeight();
        int scaledWidth;
        int scaledHeight;
        if(ratio > 1){
            scaledWidth = bitmap.getWidth() > maxSize ? maxSize : bitmap.getWidth();
            scaledHeight = (int) (scaledWidth / ratio);
        }else{
            scaledHeight = bitmap.getHeight() > maxSize ? maxSize : bitmap.getHeight();
            scaledWidth = (int) (scaledHeight * ratio);
        }

        Bitmap result = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect rect = new Rect(0, 0, scaledWidth, scaledHeight);
        canvas.drawBitmap(bitmap, null, rect, null);

        return result;
    }

    /**
     * Converts a bitmap to two-tone: pixels brighter than the luminance threshold
     * become transparent, the others take the given colour (or keep their own
     * colour when it is 0), then the result is cropped to transparent bounds.
     *
     * @param bitmap          input bitmap
     * @param threshold       threshold (0-255) separating dark from light
     * @param defaultColor    replacement colour for dark pixels, or 0 to keep them
     */
    public static Bitmap binarize(Bitmap bitmap, int threshold,
                                             @ColorInt int defaultColor) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 灰度计算的RGB权重
        double redWeight = 0.3;
        double greenWeight = 0.59;
        double blueWeight = 0.11;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // Alpha is masked out below, so a fully transparent black pixel scores 0 and is
                // treated as dark.
                int pixel = bitmap.getPixel(i, j);
                // 获取RGB各自的占比
                int R = (pixel & 0x00FF0000) >> 16;
                int G = (pixel & 0x0000FF00) >> 8;
                int B = (pixel & 0x000000FF);
                // The weights sum to 1, which keeps GRAY within 0-255; pure red gives 76.
                int GRAY = (int) (R * redWeight + G * greenWeight + B * blueWeight);
                if (GRAY > threshold) {// 大于阈值的像素设置为透明色
                    // Color.TRANSPARENT is 0, the value cropTransparentEdges skips, so the final crop fits the dark
                    // pixels only.
                    newBitmap.setPixel(i, j, Color.TRANSPARENT);
                } else {// 其余的设置为指定颜色，未指定时保留原像素
                    // Because 0 means keep the original pixel, transparent cannot be chosen as the
                    // replacement colour.
                    if(defaultColor != 0)
                        newBitmap.setPixel(i, j, defaultColor);
                    else
                        newBitmap.setPixel(i, j, pixel);
                }

            }
        }

        /* 返回新图片 */
        return BitmapUtil.cropTransparentEdges(newBitmap);
    }
}
