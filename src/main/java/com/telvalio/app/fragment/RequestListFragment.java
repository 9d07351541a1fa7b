/*
 * Lists received and sent friend requests in two ListViews whose adapters share this fragment's
 * two lists. loadRequests fetches both with the saved user id, replaces the lists' contents and
 * tells the adapters. Row taps come back through mCallBack, which turns them into approve or
 * withdraw calls. answer sends a call, shows the server's message and then runs loadRequests
 * again, so the screen always reflects the server after a reply.
 */
package com.telvalio.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.adapter.RequestListadapter;
import com.telvalio.app.adapter.RequestReceivedapter;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.rest.model.MyRequestData;
import com.telvalio.app.rest.model.MyRequestResponse;
import com.telvalio.app.rest.model.RecivedItem;
import com.telvalio.app.rest.model.SendedItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Friend requests: received ones can be confirmed or deleted (refused), sent ones deleted
 * (withdrawn). The lists load again after each answer.
 */
public class RequestListFragment extends BaseFragment {
    private static final String TAG = "RequestListFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Row actions of both adapters: true confirms a received request, false deletes it.
     */
    public interface onAdapterCallBack {
        /**
         * Received rows: approves when isConfirm is true, refuses when it is false.
         */
        void onCallBackR(RecivedItem item, boolean isConfirm);

        /**
         * Sent rows: isConfirm is ignored, and every call withdraws the request.
         */
        void onCallBackS(SendedItem item, boolean isConfirm);
    }

    /**
     * 0 until onCreate reads the saved userId; every request call is made with this value.
     */
    int mUserId = 0;
    /**
     * Final lists handed to the adapters by reference; loadRequests changes their contents in
     * place, so the adapters see the new rows after notifyDataSetChanged.
     */
    private final List<RecivedItem> mReceived = new ArrayList<>();
    private final List<SendedItem> mSent = new ArrayList<>();
    private RequestReceivedapter mReceivedAdapter;
    private RequestListadapter mSentAdapter;

    // Row actions of both adapters (a class can't implement its own member interface).
    private final onAdapterCallBack mCallBack = new onAdapterCallBack() {
        @Override
        public void onCallBackR(RecivedItem item, boolean isConfirm) {
            // 1 approves, 0 refuses.
            answer(FindMeApiAdapter.getApiService().postapproveRequest(mUserId,
                    Integer.parseInt(item.getUserId()), isConfirm ? 1 : 0));
        }

        @Override
        public void onCallBackS(SendedItem item, boolean isConfirm) {
            answer(FindMeApiAdapter.getApiService().postWithdrawRequest(mUserId,
                    Integer.parseInt(item.getUserId())));
        }
    };

    public static RequestListFragment newInstance(String param1, String param2) {
        RequestListFragment fragment = new RequestListFragment();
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
        mUserId = Integer.parseInt(getLoadedData("userId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_list, container, false);
        ListView listReceived = (ListView) view.findViewById(R.id.listReceived);
        ListView listSent = (ListView) view.findViewById(R.id.listSent);
        // Each empty view shows only while its list has no rows, covering both the initial state
        // and an empty reply.
        listReceived.setEmptyView(view.findViewById(R.id.tvReceivedEmpty));
        listSent.setEmptyView(view.findViewById(R.id.tvSentEmpty));
        mReceivedAdapter = new RequestReceivedapter(mCallBack, mActivity, mReceived);
        mSentAdapter = new RequestListadapter(mCallBack, mActivity, mSent);
        listReceived.setAdapter(mReceivedAdapter);
        listSent.setAdapter(mSentAdapter);

        ImageView ingCancel = (ImageView) view.findViewById(R.id.ingCancel);
        ingCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // Runs each time the view is created, so coming back to this screen fetches fresh lists.
        loadRequests();
        return view;
    }

    private void loadRequests() {
        FindMeApiAdapter.getApiService().getMyRequests(mUserId).enqueue(new Callback<MyRequestResponse>() {
            @Override
            public void onResponse(Call<MyRequestResponse> call, Response<MyRequestResponse> response) {
                // A missing body or data object leaves the current rows as they are, rather than
                // clearing them.
                if (response.body() == null || response.body().getMyRequestData() == null) {
                    return;
                }
                MyRequestData data = response.body().getMyRequestData();
                // Clearing before adding makes a reload replace the rows instead of appending
                // duplicates.
                mReceived.clear();
                mSent.clear();
                if (data.getRecived() != null) {
                    mReceived.addAll(data.getRecived());
                }
                if (data.getSended() != null) {
                    mSent.addAll(data.getSended());
                }
                mReceivedAdapter.notifyDataSetChanged();
                mSentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<MyRequestResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    private void answer(Call<MainResponse> call) {
        call.enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                // isAdded keeps the Toast from being shown after the fragment has left its
                // activity; the reload below still runs.
                if (response.body() != null && response.body().getData() != null && isAdded()) {
                    Toast.makeText(mActivity, response.body().getData().getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Reloads after any HTTP response, including error codes; a network failure does
                // not reload.
                loadRequests();
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }
}
