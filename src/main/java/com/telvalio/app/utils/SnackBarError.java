package com.telvalio.app.utils;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Error messages as a Snackbar on the view given to init.
 */
public class SnackBarError {

    private static View sView;

    public static void init(View view) {
        sView = view;
    }

    public static Snackbar getSnackBar(String message) {
        return Snackbar.make(sView, message, Snackbar.LENGTH_LONG);
    }
}
