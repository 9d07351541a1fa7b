/*
 * Exercises the Settings screen inside MainActivity through Robolectric. One test changes the map
 * type, the notification switch, the profile photo and the name, and checks the preferences, the
 * map and the server. The other checks that an empty name is refused and that the feedback, FAQ
 * and Terms rows open and close. Helpers open Settings from the bar, return the fragment in the
 * main container, read the app's "Find me" shared preferences and fetch the raw profile JSON.
 * Results from outside screens, the gallery pick and the crop, are handed back by hand with
 * ShadowActivity.receiveResult, in the order the screen asks for them.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.Data;
import com.telvalio.app.utils.UrlUtils;
import com.telvalio.app.utils.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends JobTest {

    @Test
    public void mapTypeNotificationNameAndPhoto() throws Exception {
        int me = signIn("Sam Old", newNumber());
        MainActivity activity = open();
        EditText name = (EditText) activity.findViewById(R.id.tvNameFull);
        // The name field is filled from the loaded profile, so the test waits for the old name
        // before changing anything.
        waitFor(() -> "Sam Old".equals(name.getText().toString()));

        // The third tab stores map type 4, and the map takes it once Settings closes.
        activity.findViewById(R.id.rlTab3).performClick();
        // The preference holds the type as a string. The default "" makes a missing key fail the
        // check.
        assertEquals("4", prefs().getString("mapType", ""));
        // ingCancel closes Settings. The map is checked only after Settings is gone, because that
        // is when the stored type is expected to reach it.
        activity.findViewById(R.id.ingCancel).performClick();
        settle();
        // A one-element array holds the map because the callback lambda can only write into an
        // effectively final variable; waitFor then polls the slot.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        settle();
        // In the Google Maps API, 4 is GoogleMap.MAP_TYPE_HYBRID.
        assertEquals(4, map[0].getMapType());

        // Switching notifications off stores and posts it.
        activity.findViewById(R.id.btnSettings).performClick();
        settle();
        ((Switch) activity.findViewById(R.id.switchNotification)).performClick();
        // The getBoolean default of true means the check fails if the switch did not write the key
        // at all.
        assertFalse(prefs().getBoolean("notification", true));
        // The switched-off setting must reach the server as 0, matched in the raw profile JSON.
        waitFor(() -> profileJson(me).contains("\"notification\":0"));

        // A crop whose file can't be read asks for another try.
        current(activity).onActivityResult(SettingsFragment.PIC_CROP, Activity.RESULT_OK, new Intent()
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(app.getCacheDir(), "none.jpg"))));
        // The test does not create none.jpg, so the crop output cannot be read and the fragment
        // must show this retry toast.
        assertEquals("Try Again with compromising the image", ShadowToast.getTextOfLatestToast());

        // A gallery photo, cropped square, and a new name are saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is marked mounted and the read permission granted, so the library pick
        // can proceed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A 400 by 300 PNG. The crop must produce a square, so the saved picture is expected at
        // 300 by 300, the length of the shorter side.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.imageProfile).performClick();
        // Item 1 of the photo dialog is the library choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose from Library
        ShadowActivity shadow = shadowOf(activity);
        // The app starts a chooser for a result, with the ACTION_GET_CONTENT intent wrapped in
        // EXTRA_INTENT. The shadow's record of that start is needed to hand the result back.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // receiveResult delivers the file URI as if the chooser had returned it. settle() then
        // lets the fragment start the crop.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        // The crop screen is built as a separate activity from the intent the fragment started.
        // Tapping done sets its result, and that result code and intent are passed back to
        // MainActivity as the crop result.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.btn_crop_done).performClick();
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ((EditText) activity.findViewById(R.id.tvNameFull)).setText("Sam New");
        activity.findViewById(R.id.tvSave).performClick();
        // Saving finishes later, so the test waits for the success toast before reading the
        // profile from the server.
        waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));

        Data profile = FindMeApiAdapter.getApiService().getProfile(me).execute().body().getData();
        assertEquals("Sam New", profile.getName());
        // The stored image URL is downloaded and decoded. A 300 by 300 result shows that the
        // square crop of the 400 by 300 photo is what reached the server.
        try (InputStream in = new URL(profile.getImage()).openStream()) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(300, saved.getWidth());
            assertEquals(300, saved.getHeight());
        }
    }

    @Test
    public void refusesAnEmptyNameAndOpensFeedbackAboutAndTerms() throws Exception {
        int me = signIn("Kim", newNumber());
        MainActivity activity = open();
        EditText name = (EditText) activity.findViewById(R.id.tvNameFull);
        waitFor(() -> "Kim".equals(name.getText().toString()));
        name.setText("");
        // Saving an empty name must show the toast, keep Settings open and leave the server's name
        // as Kim.
        activity.findViewById(R.id.tvSave).performClick();
        settle();
        assertEquals("please enter name", ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof SettingsFragment);
        assertEquals("Kim", FindMeApiAdapter.getApiService().getProfile(me).execute().body().getData().getName());

        activity.findViewById(R.id.lnrSendFeedback).performClick();
        // Feedback is started for a result as an ACTION_SEND intent with the subject Feedback.
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Each of the FAQ and Terms rows must open an about or terms screen in the main container,
        // and that screen's ingCancel must return to Settings. Either screen type is accepted for
        // either row.
        for (int row : new int[]{R.id.lnrFAQ, R.id.lnrTerms}) {
            activity.findViewById(row).performClick();
            settle();
            assertTrue(current(activity) instanceof AboutusFragment || current(activity) instanceof TermsFragment);
            current(activity).getView().findViewById(R.id.ingCancel).performClick();
            settle();
            assertTrue(current(activity) instanceof SettingsFragment);
        }
    }

    /** MainActivity as the signed-in user, with Settings opened from the bar. */
    private static MainActivity open() {
        // Builds the activity and then goes straight on to Settings. settle() follows each step so
        // the next fragment is in place before anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        activity.findViewById(R.id.btnSettings).performClick();
        settle();
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        // R.id.fragment is the container that MainActivity swaps screens into, so this returns
        // whichever screen is currently showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private android.content.SharedPreferences prefs() {
        // The preference file the app writes, opened on the test application.
        return app.getSharedPreferences("Find me", Context.MODE_PRIVATE);
    }

    private static String profileJson(int userId) {
        // Reads the profile reply as raw text so a field can be matched as JSON text. Any failure
        // is rethrown as an unchecked AssertionError, so callers need no throws clause.
        try (InputStream in = new URL(UrlUtils.BASE_URL + "profile?user_id=" + userId).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
