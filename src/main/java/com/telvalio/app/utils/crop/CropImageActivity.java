/*
 * Decodes the source image once in onCreate and keeps it in mBitmap for crop. If decoding fails or
 * no output Uri is given, the activity cancels before showing anything. Each path ends in
 * setResult followed by finish.
 */
package com.telvalio.app.utils.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.telvalio.app.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the image given as the intent's data. "Done" cuts the largest centred part with the
 * aspect_x : aspect_y ratio, writes it as JPEG to the MediaStore.EXTRA_OUTPUT Uri and returns
 * RESULT_OK with that Uri (see Crop.getOutput). "Cancel", or an image or output that cannot be
 * used, returns RESULT_CANCELED.
 */
public class CropImageActivity extends FragmentActivity {

    private Bitmap mBitmap;
    private Uri mOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        mOutput = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Uri source = getIntent().getData();
        if (source != null) {
            // try-with-resources closes the stream; decodeStream returns null for data it cannot
            // decode, and the check below turns that into a cancel.
            try (InputStream in = getContentResolver().openInputStream(source)) {
                mBitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mBitmap == null || mOutput == null) {
            cancel();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(mBitmap);
        findViewById(R.id.btn_crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        findViewById(R.id.btn_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void crop() {
        // A missing or non-positive ratio keeps the whole image.
        int aspectX = getIntent().getIntExtra("aspect_x", 0);
        int aspectY = getIntent().getIntExtra("aspect_y", 0);
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // Compares width/height with aspectX/aspectY by cross-multiplying in long. Example:
            // 4000×3000 at 1:1 gives 4000 > 3000, so width becomes 3000. At 16:9 on 1000×1000,
            // 9000 < 16000, so height becomes 1000*9/16 = 562.
            if ((long) width * aspectY > (long) height * aspectX)
                width = height * aspectX / aspectY;
            else
                height = width * aspectY / aspectX;
        }
        // Centres the cut: 4000×3000 cut to 3000×3000 starts at x = 500, y = 0.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - width) / 2,
                (mBitmap.getHeight() - height) / 2, width, height);
        // A file Uri is written directly, as ContentResolver.openInputStream reads one.
        try (OutputStream out = "file".equals(mOutput.getScheme()) ? new FileOutputStream(mOutput.getPath())
                : getContentResolver().openOutputStream(mOutput)) {
            // Always JPEG at quality 90, whatever the source format.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            cancel();
            return;
        }
        // The output Uri goes back in the result, where Crop.getOutput reads it.
        setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, mOutput));
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
