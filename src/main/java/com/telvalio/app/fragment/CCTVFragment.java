/*
 * Lists CCTV cameras fetched through Retrofit from the app's REST service. The list adapter and
 * the response callback share the mCameras list, so refilling it and notifying the adapter updates
 * the screen. Tapping a camera opens its link in whichever app handles it, and the cancel icon
 * goes back.
 */
package com.telvalio.app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.adapter.CCTVListadapter;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.CCTVData;
import com.telvalio.app.rest.model.ResponseCCTV;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the CCTV cameras; tapping one opens its link.
 */
public class CCTVFragment extends BaseFragment {
    private static final String TAG = "CCTVFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Handed to the adapter as is, so every change here must be followed by notifyDataSetChanged.
     */
    private final List<CCTVData> mCameras = new ArrayList<>();
    private CCTVListadapter mAdapter;

    public static CCTVFragment newInstance(String param1, String param2) {
        CCTVFragment fragment = new CCTVFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cctv, container, false);
        ListView list = (ListView) view.findViewById(R.id.list);
        // The empty view shows until a response with data arrives, and stays if the request fails.
        list.setEmptyView(view.findViewById(R.id.tvEmpty));
        mAdapter = new CCTVListadapter(mActivity, mCameras);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The link is parsed unchanged, and ACTION_VIEW lets the system pick the app that
                // handles that URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAdapter.getItem(position).getLink())));
            }
        });

        ImageView ingCancel = (ImageView) view.findViewById(R.id.ingCancel);
        ingCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // A new request goes out each time the view is created; on Android, Retrofit delivers the
        // callback on the main thread, so the adapter can be updated directly.
        FindMeApiAdapter.getApiService().getCCTVList().enqueue(new Callback<ResponseCCTV>() {
            @Override
            public void onResponse(Call<ResponseCCTV> call, Response<ResponseCCTV> response) {
                // A missing body or data list leaves the earlier cameras on screen.
                if (response.body() != null && response.body().getData() != null) {
                    mCameras.clear();
                    mCameras.addAll(response.body().getData());
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<ResponseCCTV> call, Throwable t) {
                // Failures are only logged, so the user sees the empty view.
                Log.e(TAG, t.toString());
            }
        });
        return view;
    }
}
