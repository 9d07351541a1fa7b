package com.telvalio.app.utils.crop;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads CropImageActivity's result.
 */
public class Crop {

    /**
     * The Uri the cropped image was written to.
     */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
