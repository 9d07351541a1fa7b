/*
 * Shows a full-screen white dialog with a requester's name and lets the user accept the request,
 * close the dialog, or choose "not now". Accept posts an approval made of the current user id, the
 * request id and 1, and dismisses the dialog on a 200 reply; the other two buttons only dismiss
 * it. onCreate needs the user id already stored as an integer string under "userId" in the "Find
 * me" preferences.
 */
package com.telvalio.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalio.app.R;
import com.telvalio.app.adapter.MainInterface;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.MainResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestDialogFragment extends DialogFragment implements MainInterface.OnRequestAcceptedListener{

    Context context;
    String mId, mName;
    int mUserId = 0;
    MainInterface.OnRequestAcceptedListener callback;
    private SharedPreferences mPrefs;

    private static final String TAG = "RequestDialogFragment";

    /**
     * id must be an integer string, because acceptRequest parses it before sending.
     */
    public static RequestDialogFragment newInstance(String id, String name) {
        RequestDialogFragment fragment = new RequestDialogFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when this fragment is embedded instead of shown as a dialog, hence the
        // check.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // This is done in onStart because the dialog window exists by then; it stretches the
            // window full screen on a white background.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString("id");
            mName = getArguments().getString("name");
        }
        context = getContext();
        mPrefs = context.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        // Precondition: "userId" must hold an integer string, since its "" default cannot be
        // parsed.
        mUserId = Integer.parseInt(mPrefs.getString("userId", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_modal, container, false);

        TextView tvName = (TextView) view.findViewById(R.id.text);
        ImageView imgClose = (ImageView) view.findViewById(R.id.imgClose);
        LinearLayout lnrAccept = (LinearLayout) view.findViewById(R.id.lnrAccept);
        LinearLayout lnrNotNow = (LinearLayout) view.findViewById(R.id.lnrNotNow);

        tvName.setText(mName);

        lnrAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptRequest(mId);
            }
        });
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        lnrNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Returns without any request when no id was passed.
     */
    private void acceptRequest(String mId){
        if(TextUtils.isEmpty(mId)) {
            return;
        }
        FindMeApiAdapter.getApiService().postapproveRequest(
                mUserId,
                Integer.parseInt(mId),
                1 ).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                if (response.code() == 200) {

                    String message = response.body().getData().getMessage();
                    // callback is this fragment, whose onRequestAccepted is empty, so the visible
                    // effect is the dismiss. A screen that turned or closed meanwhile has no
                    // dialog left to dismiss; one stopped meanwhile dismisses it all the same.
                    callback.onRequestAccepted();
                    if (isAdded()) dismissAllowingStateLoss();

                } else {
                    // Non-200 replies show a toast, while onFailure only logs, so network errors
                    // give the user no feedback.
                    Toast.makeText(context, "Something wrong! please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });

        // Assigned right after enqueue; Retrofit on Android delivers onResponse on the main thread
        // after this method returns, so callback is set by the time it is used.
        callback = this;
    }

    /**
     * Left empty so this fragment can serve as its own callback.
     */
    @Override
    public void onRequestAccepted() {

    }
}
