package com.telvalio.app.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.utils.GetLocation;

/**
 * Place search from the map: opens directions from the user's current position to the place
 * typed in the field.
 */
public class SearchPlacesFragment extends BaseFragment {

    View mView;
    EditText etPlace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_search_places, container, false);
        etPlace = (EditText) mView.findViewById(R.id.etPlace);
        Button btnSearch = (Button) mView.findViewById(R.id.btnSearch);
        Button btnClose = (Button) mView.findViewById(R.id.btnClose);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String place = etPlace.getText().toString().trim();
                if (TextUtils.isEmpty(place)) {
                    Snackbar.make(mView, "Please enter a place", Snackbar.LENGTH_LONG).show();
                    return;
                }
                hideKeyBoard(etPlace);
                GetLocation location = new GetLocation(mActivity);
                // showDirections joins both strings into the URL as given, so the place is
                // encoded here; the start is a "lat,lng" pair.
                showDirections(mActivity, location.getLatitude() + "," + location.getLongitude(), Uri.encode(place));
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        return mView;
    }
}
