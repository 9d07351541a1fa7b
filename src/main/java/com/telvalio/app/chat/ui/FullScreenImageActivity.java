/*
 * Shows one chat photo full screen, under the sender's name and round avatar, all taken from
 * intent extras; the close button finishes the activity.
 */
package com.telvalio.app.chat.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.R;
import com.telvalio.app.chat.adapter.CircleTransform;

/**
 * Shows a chat photo ("urlPhotoClick") full screen, with the sender's name ("nameUser") and
 * avatar ("urlPhotoUser").
 */
public class FullScreenImageActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        ((TextView) findViewById(R.id.titleTxt)).setText(getIntent().getStringExtra("nameUser"));

        // Neither image is kept in Glide's disk cache; the avatar is circle-cropped and falls back
        // to the default avatar if loading fails.
        Glide.with(this).load(getIntent().getStringExtra("urlPhotoUser")).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.default_avata).centerCrop()
                .transform(new CircleTransform(this)).into(avatar);
        // fitCenter scales the photo so all of it fits inside the view; no error image is set, so
        // a failed load shows nothing.
        Glide.with(this).load(getIntent().getStringExtra("urlPhotoClick")).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter().into(imageView);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
