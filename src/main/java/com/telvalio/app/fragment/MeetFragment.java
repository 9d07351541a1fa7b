/*
 * Shows one friend's name and picture, with buttons that open directions or close the screen.
 * onCreate copies the arguments into fields, and onCreateView binds them to the views. The click
 * handlers read the same fields later, so the coordinates need no recomputing.
 */
package com.telvalio.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;

/**
 * Meet screen for a friend: shows the friend's name and picture, and opens directions from the
 * user's position (mLat, mLng) to the friend's (fLat, fLng). MainFragment.onMeetCallback sets the
 * arguments.
 */
public class MeetFragment extends BaseFragment {

    /**
     * Bundle.getDouble gives 0.0 for a key that is absent, so missing arguments become a position
     * at 0,0.
     */
    double mLat, mLng, fLat, fLng;
    String userName, profileFriend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLat = getArguments().getDouble("mLat");
            mLng = getArguments().getDouble("mLng");
            fLat = getArguments().getDouble("fLat");
            fLng = getArguments().getDouble("fLng");
            userName = getArguments().getString("userName");
            profileFriend = getArguments().getString("profileFriend");
        }
        setActionBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meet, container, false);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        ImageView imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
        Button btnDirections = (Button) view.findViewById(R.id.btnDirections);
        Button btnClose = (Button) view.findViewById(R.id.btnClose);

        tvName.setText(userName);
        // If the picture URL is null or fails to load, Glide shows the default_avata image.
        Glide.with(this).load(profileFriend).error(R.mipmap.default_avata).into(imgProfile);

        btnDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is start first (user), then destination (friend); swapping the pairs
                // would reverse the route.
                showDirections(mActivity, mLat, mLng, fLat, fLng);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        return view;
    }
}
