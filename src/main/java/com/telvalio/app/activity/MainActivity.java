package com.telvalio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.telvalio.app.BaseFragmentActivity;
import com.telvalio.app.R;
import com.telvalio.app.chat.UserListFrag;
import com.telvalio.app.fragment.AllContactsFragment;
import com.telvalio.app.fragment.MainFragment;
import com.telvalio.app.fragment.RequestDialogFragment;
import com.telvalio.app.fragment.RequestListFragment;
import com.telvalio.app.fragment.SettingsFragment;
import com.telvalio.app.location.BackgroundLocationService;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the signed-in screens in R.id.fragment, starting with MainFragment, and a bar that opens
 * contacts, chat, requests, settings and NotificationActivity. A push notification opens it with
 * a friend request ("request_id", "request_name") or a chat payload ("chat_payload"). The ad
 * banner is a stand-in: a plain "Ad" label whose visibility isAdsShow and setBannerVisible drive.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Cleared by screens that must show no ad (GhostFragment); read on each back stack change.
     */
    public static boolean isAdsShow = true;
    private static boolean isBannerWanted = true;
    private static TextView tvAdBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setActionBar();

        tvAdBanner = (TextView) findViewById(R.id.tvAdBanner);
        findViewById(R.id.btnContacts).setOnClickListener(this);
        findViewById(R.id.btnChat).setOnClickListener(this);
        findViewById(R.id.btnRequests).setOnClickListener(this);
        findViewById(R.id.btnSettings).setOnClickListener(this);
        findViewById(R.id.btnNotifications).setOnClickListener(this);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showBanner();
            }
        });

        // After recreation the fragment manager restores MainFragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, MainFragment.newInstance(-1, -1), "MainFragment")
                    .commit();
        }

        startService(new Intent(this, BackgroundLocationService.class));
        updateUserRecord();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handled in onResumeFragments, once fragment transactions are allowed again.
        setIntent(intent);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        openNotification(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tvAdBanner != null && tvAdBanner.getContext() == this) {
            tvAdBanner = null;
        }
    }

    /**
     * MainFragment hides the banner while the map is shown and shows it again when it leaves.
     */
    public static void setBannerVisible(boolean visible) {
        isBannerWanted = visible;
        showBanner();
    }

    private static void showBanner() {
        if (tvAdBanner != null) {
            tvAdBanner.setVisibility(isBannerWanted && isAdsShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContacts:
                changeFragment(AllContactsFragment.newInstance("", ""), "AllContactsFragment");
                break;
            case R.id.btnChat:
                // No payload: the list opens without opening a chat.
                changeFragment(UserListFrag.newInstance(null, ""), "UserListFrag");
                break;
            case R.id.btnRequests:
                changeFragment(RequestListFragment.newInstance("", ""), "RequestListFragment");
                break;
            case R.id.btnSettings:
                changeFragment(SettingsFragment.newInstance("", ""), "SettingsFragment");
                break;
            case R.id.btnNotifications:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
        }
    }

    /**
     * Same swap as BaseFragment.changeFragment: one back stack entry per call.
     */
    private void changeFragment(Fragment fragment, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out);
            transaction.addToBackStack(tag);
            transaction.replace(R.id.fragment, fragment).commit();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * A friend request shows RequestDialogFragment; a chat payload opens UserListFrag, which opens
     * the chat. The extras are removed once handled, so a later resume does not repeat them.
     */
    private void openNotification(Intent intent) {
        String requestId = intent.getStringExtra("request_id");
        String chatPayload = intent.getStringExtra("chat_payload");
        if (!TextUtils.isEmpty(requestId)) {
            RequestDialogFragment.newInstance(requestId, intent.getStringExtra("request_name"))
                    .show(getSupportFragmentManager(), "RequestDialogFragment");
        } else if (!TextUtils.isEmpty(chatPayload)) {
            changeFragment(UserListFrag.newInstance(chatPayload, ""), "UserListFrag");
        }
        intent.removeExtra("request_id");
        intent.removeExtra("request_name");
        intent.removeExtra("chat_payload");
    }

    /**
     * Writes the user's own record under Users/<userId>, which friends' maps, chat lists and calls
     * read. updateChildren keeps the latitude and longitude that BackgroundLocationService writes.
     */
    private void updateUserRecord() {
        String userId = getLoadedData("userId");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // SettingsFragment stores the edited name under "name"; registration stored "userName".
        String name = getLoadedData("name");
        if (TextUtils.isEmpty(name)) {
            name = getLoadedData("userName");
        }
        Map<String, Object> user = new HashMap<>();
        user.put("SQLUserID", userId);
        user.put("FirstName", name);
        user.put("ImageUrl", getLoadedData("image"));
        FirebaseDatabase.getInstance().getReference().child("Users/" + userId).updateChildren(user);
    }
}
