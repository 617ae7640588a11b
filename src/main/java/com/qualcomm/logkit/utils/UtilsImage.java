/*
 * Produces a grayscale copy of a drawable resource by drawing the decoded bitmap onto a new bitmap
 * of the same size through a zero-saturation color filter. The caller owns the returned bitmap,
 * and the decoded source is released before returning.
 */
package com.qualcomm.logkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class UtilsImage {

    public static Bitmap getGrayBitmap(Context context, int resId) {
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        int width = srcBitmap.getWidth(); // 获取位图的宽
        int height = srcBitmap.getHeight(); // 获取位图的高

        // 创建一个ARGB_8888(灰度位图为ARGB_8888）的图片，并由grayBitmap实例引用。
        Bitmap grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayBitmap); // 创建画布
        ColorMatrix colorMatrix = new ColorMatrix(); // 创建颜色矩阵
        // Zero saturation turns each pixel's color into a weighted gray and leaves alpha
        // unchanged.
        colorMatrix.setSaturation(0); // 设置饱和度
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);//将颜色矩阵设置到滤镜中
        Paint paint = new Paint(); // 创建一个画笔．
        paint.setColorFilter(colorMatrixFilter); // 设置画笔的颜色滤镜．
        canvas.drawBitmap(srcBitmap, 0, 0, paint); // 使用画笔将原位图画到新位图上．
        // The source is only a local copy, so it is freed once it has been drawn.
        srcBitmap.recycle(); // 释放原位图
        return grayBitmap;
    }

}
