/*
 * Follows a new user inside Robolectric from launch through sign-up. It covers the splash screen's
 * routing by sign-in state and permissions, name and number entry with the country picker, OTP
 * checks against codes read from the backend's log, the consent dialog with its terms screen, and
 * the permission steps. The helpers chain: launch goes through splashTarget, toRegister builds on
 * launch, enterNumber on toRegister and toOtpScreen on enterNumber, so each test starts at the
 * step it needs. Screens are told apart by the fragment in R.id.fragment, and messages by the
 * snackbar, toast or latest dialog.
 */
package com.telvalio.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.fragment.ContactPermFragment;
import com.telvalio.app.fragment.LocatFragment;
import com.telvalio.app.fragment.NameFragment;
import com.telvalio.app.fragment.RegisterFragment;
import com.telvalio.app.fragment.TermsFragment;
import com.telvalio.app.fragment.VerifyOTPFragment;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.Friend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and sign-up: the splash routing, the sign-up screens, the consent dialog and the terms. */
public class SignUpTest extends JobTest {

    /** The phone's contacts, as the contacts provider answers them. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers any query under the Phone content URI with one number written with a dash, and
         * every other query with one contact, Asha, id 1, flagged as having a phone; projection,
         * selection and sort are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA1});
                phones.addRow(new Object[]{"98765-43210"});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contacts.addRow(new Object[]{"1", "Asha", "1"});
            return contacts;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void launchRoutesBySignInAndPermissions() throws Exception {
        // A fresh install with nobody signed in lands on the name step of LoginActivity.
        assertTrue(shown(launch()) instanceof NameFragment);

        signIn("Ravi", newNumber());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        // Signed in and holding both permissions, the user is sent by the splash straight to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), splashTarget().getComponent().getClassName());

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(shown(launch()) instanceof ContactPermFragment);

        // With both permissions now denied, the location screen wins over the contacts screen.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(shown(launch()) instanceof LocatFragment);
    }

    @Test
    public void signUpVerifiesConsentsAndUploadsContacts() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to the
        // Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String number = newNumber();
        FragmentActivity login = toOtpScreen(number);

        ((EditText) login.findViewById(R.id.etCode)).setText("0");
        // The code typed is 0, which must be refused: the OTP screen stays and no consent dialog
        // opens.
        login.findViewById(R.id.lnrVerify).performClick();
        settle();
        assertTrue(shown(login) instanceof VerifyOTPFragment);
        assertNull(consent());

        Dialog consent = verify(login, number);
        consent.findViewById(R.id.okBtn).performClick();
        waitFor(() -> shown(login) instanceof LocatFragment);
        // Location is asked first and contacts second; each grant checks that the screen requested
        // exactly that permission.
        grant(login, Manifest.permission.ACCESS_FINE_LOCATION);
        waitFor(() -> shown(login) instanceof ContactPermFragment);
        grant(login, Manifest.permission.READ_CONTACTS);

        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("true", prefs().getString("isContactUploaded", ""));
        int id = Integer.parseInt(prefs().getString("userId", ""));
        List<Friend> uploaded = FindMeApiAdapter.getApiService().getContactList(id).execute().body().getData().getContacts();
        // The provider's 98765-43210 arrives at the server as 9876543210, so the dash is stripped
        // before upload.
        assertEquals("9876543210", uploaded.get(0).getMobileNumber());
    }

    @Test
    public void registerAsksForNumberAndCountry() {
        FragmentActivity login = toRegister();
        login.findViewById(R.id.imgNext).performClick();
        waitFor(() -> "Please enter Number".equals(snackbar(login)));

        ((EditText) login.findViewById(R.id.etMobile)).setText(newNumber());
        login.findViewById(R.id.imgNext).performClick();
        waitFor(() -> "Please select country code".equals(snackbar(login)));
        assertTrue(shown(login) instanceof RegisterFragment);
    }

    @Test
    public void numberPastTheLongRangeIsRefused() {
        // Twenty digits exceed the long range, whose maximum 9223372036854775807 has nineteen, so
        // the number gets the same message as an empty field.
        FragmentActivity login = enterNumber("12345678901234567890");
        waitFor(() -> "Please enter Number".equals(snackbar(login)));
        assertTrue(shown(login) instanceof RegisterFragment);
    }

    @Test
    public void permissionScreenIsNotStackedOnRotation() throws Exception {
        signIn("Ravi", newNumber());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Configuration land = new Configuration(app.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration change recreates LoginActivity; the restored fragment must not
        // be added a second time.
        login.configurationChange(land);
        settle();
        ViewGroup container = (ViewGroup) login.get().findViewById(R.id.fragment);
        // One child in the container means exactly one permission screen is attached after the
        // rotation.
        assertEquals(1, container.getChildCount());
        assertTrue(shown(login.get()) instanceof LocatFragment);
    }

    @Test
    public void emptyOrBlankCodeIsRefused() {
        FragmentActivity login = toOtpScreen(newNumber());
        login.findViewById(R.id.lnrVerify).performClick();
        waitFor(() -> "Please enter code".equals(snackbar(login)));
        ((EditText) login.findViewById(R.id.etCode)).setText("  ");
        login.findViewById(R.id.lnrVerify).performClick();
        settle();
        // Two spaces get past the empty check but are refused through a toast rather than the
        // snackbar; the asserted text is the one the app shows.
        assertEquals("Please Enter Country code", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(login) instanceof VerifyOTPFragment);
        assertNull(consent());
    }

    @Test
    public void consentDialogOpensTermsThatClose() throws Exception {
        String number = newNumber();
        FragmentActivity login = toOtpScreen(number);
        // Cancel in the consent dialog leads to the terms screen.
        verify(login, number).findViewById(R.id.cancelBtn).performClick();
        waitFor(() -> shown(login) instanceof TermsFragment);
        assertTrue(((TextView) login.findViewById(R.id.tvTerms)).getText().toString().contains("Terms and Conditions"));

        login.findViewById(R.id.ingCancel).performClick();
        waitFor(() -> !(shown(login) instanceof TermsFragment));
        assertFalse(login.isFinishing());
    }

    /** Starts the splash screen and returns the intent that this splash screen starts. */
    private Intent splashTarget() {
        // getNextStartedActivity removes the intent it returns, so this empty loop pops until the
        // queue is empty and the read after the splash sees only its own start.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops the starts left by earlier screens: the queue is app-wide
        }
        Activity splash = Robolectric.buildActivity(SpleshScreen.class).setup().get();
        // Waiting until the splash is finishing before reading the queue gives it time to start
        // its target.
        waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Launches the app through the splash screen, which must route to LoginActivity. */
    private FragmentActivity launch() {
        Intent next = splashTarget();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash's own intent is reused, so LoginActivity sees any extras the splash put on
        // it.
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private FragmentActivity toRegister() {
        FragmentActivity login = launch();
        ((EditText) login.findViewById(R.id.etName)).setText("Meera");
        login.findViewById(R.id.btnNext).performClick();
        waitFor(() -> shown(login) instanceof RegisterFragment);
        return login;
    }

    /** Name, country (India, in the picker) and number, then the OTP screen. */
    private FragmentActivity toOtpScreen(String number) {
        FragmentActivity login = enterNumber(number);
        waitFor(() -> shown(login) instanceof VerifyOTPFragment);
        return login;
    }

    /** Name, country (India, in the picker) and number, then Next. */
    private FragmentActivity enterNumber(String number) {
        FragmentActivity login = toRegister();
        // lnrCountryCode opens the picker as a fragment tagged COUNTRY_PICKER whose view is a
        // ListView.
        login.findViewById(R.id.lnrCountryCode).performClick();
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") != null);
        ListView list = (ListView) login.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER").getView();
        // Scans the picker's adapter for the entry India; its index serves as both position and id
        // in the click below.
        int india = 0;
        while (!"India".equals(list.getAdapter().getItem(india))) {
            india++;
        }
        list.performItemClick(null, india, india);
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") == null);
        assertEquals("+91", ((TextView) login.findViewById(R.id.tvCountryCode)).getText().toString());

        ((EditText) login.findViewById(R.id.etMobile)).setText(number);
        // Next is clicked but not waited on; callers wait for the OTP screen or for a refusal
        // message.
        login.findViewById(R.id.imgNext).performClick();
        return login;
    }

    /** Types the OTP that the stand-in sent and returns the consent dialog that follows. */
    private Dialog verify(FragmentActivity login, String number) {
        ((EditText) login.findViewById(R.id.etCode)).setText(otpFor("91" + number));
        // The code typed above was looked up under the number with 91 in front, e.g. 9000000001 as
        // 919000000001, matching the +91 chosen in the picker.
        login.findViewById(R.id.lnrVerify).performClick();
        waitFor(() -> consent() != null);
        return consent();
    }

    /** The consent dialog, while it shows. */
    private static Dialog consent() {
        // ShadowDialog gives the most recent dialog; requiring it to be showing and to hold okBtn
        // keeps other dialogs, and closed ones, from counting as the consent dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.okBtn) != null ? dialog : null;
    }

    /** The user allows the permission that the screen asks for; the system hands the answer back. */
    private void grant(FragmentActivity activity, String permission) {
        // Robolectric records the permission request as a started activity whose intent lists the
        // names in REQUEST_PERMISSIONS_NAMES; only the first name is compared.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(permission, names[0]);
        shadowOf(app).grantPermissions(permission);
        // Granting on the app first and then handing back a result with the same names and a
        // GRANTED entry drives the activity's permission callback as a user's tap would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static String snackbar(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is on screen; otherwise the snackbar's text.
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private android.content.SharedPreferences prefs() {
        // The same Find me preferences file that signIn writes.
        return app.getSharedPreferences("Find me", Context.MODE_PRIVATE);
    }
}
