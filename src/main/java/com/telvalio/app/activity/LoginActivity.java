/*
 * Serves as the first-run screen and decides what a user sees at start. onCreate loads the
 * process-wide typefaces, then either adds a setup fragment into R.id.fragment or hands off to
 * MainActivity. A logged-in user without fine location gets LocatFragment. One with location but
 * without contacts gets ContactPermFragment. One with both goes straight on. Anyone not logged in
 * gets NameFragment. login gathers the typed name and number and resolves an address from the
 * stored coordinates.
 */
package com.telvalio.app.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Button;
import android.widget.EditText;

import com.telvalio.app.BaseFragmentActivity;
import com.telvalio.app.Permission.GetPermission;
import com.telvalio.app.R;
import com.telvalio.app.fragment.ContactPermFragment;
import com.telvalio.app.fragment.LocatFragment;
import com.telvalio.app.fragment.NameFragment;
import com.telvalio.app.rest.RestClient;
import com.telvalio.app.rest.service.ApiService;
import com.telvalio.app.utils.Utils;

public class LoginActivity extends BaseFragmentActivity {

    private static final String TAG = "LoginActivity";

    Button btnSubmit;
    EditText etName,etMobile ;
    String mobile_number = "";
    String user_name = "";
    String latitude = "";
    String longitude = "";
    String address = "";
    String batery_percentage ="";
    String charging_status = "";

    /**
     * These are static, so they are shared across the process and read through the class. They
     * stay null until this activity has been created once, and every onCreate here reassigns all
     * seven.
     */
    public static Typeface REGULAR,MEDIUM,MEDIUM1,BOLD,BOLD1, THIN,LIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Typeface.createFromAsset throws a RuntimeException when the asset file cannot be found,
        // so each of these font paths must exist under assets.
        REGULAR = Typeface.createFromAsset(getAssets(), "fonts/adlanta.otf");
        MEDIUM = Typeface.createFromAsset(getAssets(), "fonts/aparaj.ttf");
        MEDIUM1 = Typeface.createFromAsset(getAssets(), "fonts/aparajb.ttf");
        BOLD = Typeface.createFromAsset(getAssets(), "fonts/aparajbi.ttf");
        BOLD1 = Typeface.createFromAsset(getAssets(), "fonts/aparaji.ttf");
        THIN = Typeface.createFromAsset(getAssets(), "fonts/arctik.ttf");
        LIGHT = Typeface.createFromAsset(getAssets(), "fonts/arctikr.ttf");

        // Location is checked before contacts, so a logged-in user missing both permissions is
        // shown the location step first and the contacts step only after location is granted.
        if (isLoggedIn()) {
            // As below, a permission fragment is only added on a fresh start; after recreation the
            // fragment manager restores the one shown.
            if (!GetPermission.isPermissionAllowed(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (savedInstanceState == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.fragment, LocatFragment.newInstance("",""));
                    ft.commit();
                }
            } else  if (!GetPermission.isPermissionAllowed(this, Manifest.permission.READ_CONTACTS)) {
                if (savedInstanceState == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.fragment, ContactPermFragment.newInstance("",""));
                    ft.commit();
                }
            } else  if (getLoadedData("isContactUploaded").equals("true")){
                startActivity(new Intent(this,MainActivity.class));
                finish();
            } else {
                startActivity(new Intent(this,MainActivity.class));
                finish();
            }
        } else {
            // A user who is not logged in always starts at the name step, whatever permissions are
            // already granted.
            if (savedInstanceState == null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.fragment, NameFragment.newInstance("",""));
                ft.commit();
            }

        }
    }

    /**
     * Reads the mobile number and name from the two input fields. etMobile and etName must be
     * assigned before this runs. latitude and longitude are empty strings unless set elsewhere,
     * and Utils.GetAddress receives them as they are.
     */
    public void login() {
        mobile_number = etMobile.getText().toString();
        user_name = etName.getText().toString();
        address  = Utils.GetAddress(this,latitude,longitude);

        ApiService userService = RestClient.getClient().create(ApiService.class);
    }

}
