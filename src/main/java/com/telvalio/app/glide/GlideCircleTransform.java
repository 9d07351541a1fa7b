/*
 * Turns a bitmap into a square whose side is its shorter edge, with the image drawn only inside a
 * centred circle. A BitmapShader offset by a matrix supplies the pixels, and an anti-aliased
 * circle paints them. Example: a 400x300 input gives a 300x300 result built from the middle 300
 * columns.
 */
package com.telvalio.app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops a picture to the largest centred circle, transparent outside it.
 */
public class GlideCircleTransform extends BitmapTransformation {

    public GlideCircleTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // A pooled bitmap of the right size is reused when one is free; otherwise a new one is
        // made.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null)
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Matrix centre = new Matrix();
        // Example: for 400x300 the shift is (-50, 0), so source column 50 lands at result column
        // 0.
        centre.setTranslate(-(toTransform.getWidth() - size) / 2f, -(toTransform.getHeight() - size) / 2f);
        BitmapShader shader = new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        shader.setLocalMatrix(centre);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // For size 300 the circle is centred at (150,150) with radius 150, touching all four
        // edges.
        float radius = size / 2f;
        new Canvas(result).drawCircle(radius, radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide uses this string as the transformation's cache key, so every instance shares
        // cached results.
        return getClass().getName();
    }
}
