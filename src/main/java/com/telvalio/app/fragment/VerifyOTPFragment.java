/*
 * Runs the one-time-code check that follows sign-up and then asks for consent before continuing. A
 * tap on the verify row checks that a code was typed, hides the keyboard and calls setRegister,
 * which sends the stored user id and the code as integers through Retrofit's postVerify. A 200
 * reply opens a non-cancelable consent dialog, and both of its buttons mark the user as logged in
 * before switching to LocatFragment or TermsFragment. That flag is what onResume checks, so once
 * it is set, later resumes of this fragment skip straight to LocatFragment.
 */
package com.telvalio.app.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.activity.LoginActivity;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.utils.CustomTypefaceSpan;
import com.telvalio.app.utils.SnackBarError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment holding the OTP entry screen and the consent dialog that follows a successful check.
 */
public class VerifyOTPFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Root view kept so the click handler and network callbacks can anchor snackbars after
     * onCreateView returns.
     */
    View mView;

    LinearLayout lnrVerify;
    EditText etCode;
    TextView tvTitle;
    Animation animFadeIn;
    /**
     * Created on the first successful verification and reused on later ones.
     */
    Dialog dialog;
    private ProgressDialog pDialog;

    private String TAG;

    /**
     * Read from stored data in onCreateView and passed on to LocatFragment.
     */
    String userId, userName;

    private String mParam1;
    private String mParam2;

    public static VerifyOTPFragment newInstance(String param1, String param2) {
        VerifyOTPFragment fragment = new VerifyOTPFragment();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_verify_otp, container, false);
        // The soft-input mode is set on the host activity's window, so the resize behaviour also
        // stays in effect after this fragment is replaced.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mView = view;
        lnrVerify = (LinearLayout) mView.findViewById(R.id.lnrVerify);
        etCode = (EditText) mView.findViewById(R.id.etCode);
        tvTitle = (TextView) mView.findViewById(R.id.tvTitle);

        // "ENTER" and "OTP" in accent colour, "YOUR" in white
        Spannable spannable = new SpannableString("ENTER YOUR OTP");
        // End indices are exclusive: 0–5 covers "ENTER", 6–10 "YOUR", and 10–14 the space plus
        // "OTP", while the space at index 5 keeps the TextView's default colour.
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#00d3e6")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 6, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#00d3e6")), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new CustomTypefaceSpan(LoginActivity.REGULAR), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTitle.setText(spannable);

        // If no user id was stored, setRegister later returns without sending anything or showing
        // a message.
        userId = getLoadedData("userId");
        userName = getLoadedData("userName");

        lnrVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etCode.getText().toString();
                // This check does not trim, so input made only of spaces passes here and is
                // stopped by the trimmed check in setRegister.
                if (TextUtils.isEmpty(code)) {
                    Snackbar.make(view, "Please enter code", Snackbar.LENGTH_LONG).show();
                    return;
                }
                hideKeyBoard(etCode);
                setRegister(code);
            }
        });

        animFadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);

        return view;
    }

    /**
     * Runs on every resume, including a return from the background, not just the first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isLoggedIn()) {
            changeFragment(LocatFragment.newInstance(userId, userName), "");
        }
    }

    /**
     * Both ids must parse as int; the code is trimmed first. Non-numeric input, or a value past
     * Integer.MAX_VALUE such as "9999999999", throws NumberFormatException, which leaves call null
     * and returns with a snackbar, without sending anything.
     */
    private void setRegister(String code) {
        // Catches whitespace-only codes that passed the untrimmed check in the click handler.
        if (TextUtils.isEmpty(code.trim())) {
            Toast.makeText(getActivity(), "Please Enter Country code", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            return;
        }

        pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage("Loading...");

        // The call stays null when either id fails to parse; the null check below is what stops
        // the request in that case.
        Call<MainResponse> call = null;
        try {
            call = FindMeApiAdapter.getApiService().postVerify(Integer.parseInt(userId), Integer.parseInt(code.trim()));
        } catch (NumberFormatException e) {
            Snackbar.make(mView, "Please enter valid code", Snackbar.LENGTH_LONG).show();
        }

        if (call == null) {
            return;
        }
        // The request runs asynchronously, and Retrofit on Android delivers the callbacks on the
        // main thread, which lets them touch views.
        call.enqueue(new Callback<MainResponse>() {

            @Override
            public void onResponse(Call<MainResponse> call, final Response<MainResponse> response) {
                // Only status 200 opens the dialog; any other status, such as 400, produces no
                // visible response.
                if (response.code() == 200) {
                    dialogTermsCondition(userId, userName);
                }
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // getResources needs the fragment to be attached, so the check skips the message
                // when the reply arrives after the fragment is gone.
                if (mView != null && isAdded()) {
                    try {
                        SnackBarError.init(mView);
                        SnackBarError.getSnackBar(getResources().getString(R.string.internet_error)).show();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows the consent prompt, whose buttons receive listeners that capture the given ids.
     */
    protected void dialogTermsCondition(final String userId, final String userName) {
        // Being non-cancelable, the dialog ignores back presses and outside touches, so only one
        // of its two buttons can close it.
        if (dialog == null) {
            dialog = new Dialog(mActivity, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_info_yesno_p);
            dialog.setCancelable(false);
        }

        // Accepting marks the user as logged in and moves on to the location screen with the
        // verified ids.
        View.OnClickListener btnYes = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setLoggedIn(true);
                changeFragment(LocatFragment.newInstance(userId, userName), "");
            }
        };

        // This button also sets the logged-in flag before opening the terms, so returning to this
        // fragment afterwards sends the user on through onResume.
        View.OnClickListener btnNo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                setLoggedIn(true);
                TermsFragment termsFragment = TermsFragment.newInstance("", "");
                changeFragment(termsFragment, "");
            }
        };

        ((TextView) dialog.findViewById(R.id.title)).setText("Find me");
        ((TextView) dialog.findViewById(R.id.message)).setText("Before proceeding further we would like to inform you that we will collect your information and store on our server database, information like name, location, contacts detail and battery level of your device. For more detail please read our terms and condition and privacy policy.");

        ((Button) dialog.findViewById(R.id.okBtn)).setText("Accept");
        ((Button) dialog.findViewById(R.id.cancelBtn)).setText("Read Privacy Policy & Terms Condition");
        ((Button) dialog.findViewById(R.id.okBtn)).setOnClickListener(btnYes);
        ((Button) dialog.findViewById(R.id.cancelBtn)).setOnClickListener(btnNo);
        // The texts and listeners are applied again before every show, so a reused dialog always
        // acts on the latest ids.
        dialog.show();
    }
}
