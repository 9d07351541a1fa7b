package com.telvalio.app.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.Permission.GetPermission;
import com.telvalio.app.R;

/**
 * Asks for the fine location permission. Once it is granted the flow goes on to
 * ContactPermFragment; while it is refused the screen stays and its button asks again.
 */
public class LocatFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final int REQUEST_LOCATION = 21;

    /**
     * The user id and name handed on from VerifyOTPFragment; both are "" when LoginActivity opens
     * this screen.
     */
    private String mParam1;
    private String mParam2;
    View mView;
    Button btnAllow;
    /**
     * Set once the flow has moved on, so a grant followed by onResume opens the next screen once,
     * and Back from that screen stays here.
     */
    boolean isNext = false;

    public LocatFragment() {
        // Required empty public constructor
    }

    public static LocatFragment newInstance(String param1, String param2) {
        LocatFragment fragment = new LocatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setActionBar(getActivity());
        // Asked once on a fresh start; after a refusal only the button asks again.
        if (savedInstanceState == null && !isAllowed()) {
            askPermission();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_locat, container, false);
        btnAllow = (Button) mView.findViewById(R.id.btnAllow);
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowed()) {
                    goNext();
                } else {
                    askPermission();
                }
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a permission that was already granted before this screen opened.
        if (!isNext && isAllowed()) {
            goNext();
        }
    }

    private boolean isAllowed() {
        return GetPermission.isPermissionAllowed(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void askPermission() {
        // Asked through the fragment, so the answer comes back to onRequestPermissionsResult here.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!isNext) {
                goNext();
            }
        } else if (mView != null) {
            Snackbar.make(mView, "Location permission is needed to share your location", Snackbar.LENGTH_LONG).show();
        }
    }

    private void goNext() {
        isNext = true;
        changeFragment(ContactPermFragment.newInstance(mParam1, mParam2), "");
    }
}
