package com.telvalio.app.chat.adapter;

import android.content.Context;

import com.telvalio.app.glide.GlideCircleTransform;

/**
 * The chat screens' name for the circle crop.
 */
public class CircleTransform extends GlideCircleTransform {

    public CircleTransform(Context context) {
        super(context);
    }
}
