/*
 * Collects a phone number and a country dialing code, joins and checks them, then posts them to
 * the register endpoint along with the device's battery level, a connectivity flag, coordinates,
 * address and a stored token. onCreate reads the name argument and the country code table,
 * onActivityCreated fills the device fields, and onCreateView wires up the pickers and the next
 * button. After a 200 reply, the user id, name and registered mobile are stored through
 * saveLoadedData and VerifyOTPFragment replaces this screen.
 */
package com.telvalio.app.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.activity.LoginActivity;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.ResponseRegister;
import com.telvalio.app.utils.CustomTypefaceSpan;
import com.telvalio.app.utils.SnackBarError;
import com.telvalio.app.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterFragment extends BaseFragment{

    /**
     * Argument keys written by newInstance and read back in onCreate; param1 becomes name, which
     * is later sent as user_name.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    EditText etMobile;
    /**
     * Set in setRegister from the digits of country code plus number, just before the request that
     * sends it.
     */
    long mobile_number;
    TextView tvCountryCode, tvTitle, tvNumber, tvDesc;
    ImageView imgNext, imgarrDown;
    LinearLayout mainLayout, lnrCountryCode;
    View mView;
    /**
     * Each entry is split on a comma: element 1 is compared with the code the picker reports, and
     * element 0 is shown after the "+".
     */
    String[] code_array;
    private ProgressDialog pDialog;
    private static final String TAG = "RegisterFragment";
    private String mParam1;
    private String mParam2;
    /**
     * user_name is copied from name each time setRegister runs; address is filled in
     * onActivityCreated.
     */
    String name, user_name ="", address = "";
    /**
     * These are defaults that onActivityCreated overwrites before any registration can be sent.
     */
    int batery_percentage = 10, charging_status = 1;
    /**
     * Never reassigned in this class, so 0.0 is both sent with the request and passed to
     * Utils.GetAddress.
     */
    double latitude = 0.0, longitude = 0.0;
    FragmentActivity mActivity;
    FragmentManager manager;

    public RegisterFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both strings into the arguments Bundle so they survive fragment re-creation; onCreate
     * reads them back under the same keys.
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        setActionBar(mActivity);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        //Get Country Code
        code_array = getResources().getStringArray(R.array.CountryCodes);
        name = mParam1;
        setActionBar(mActivity);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets charging_status to 1 when Utils.isConnected returns true and to 0 otherwise; the
        // value is sent unchanged with the register request.
        if (Utils.isConnected(mActivity)) {
            charging_status=1;
        }else {
            charging_status=0 ;
        }

        batery_percentage = Utils.getBatteryPercentage(mActivity);
        // Latitude and longitude are still 0.0 here, so the address is resolved for that point.
        address = Utils.GetAddress(mActivity, String.valueOf(latitude), String.valueOf(longitude));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // Makes the window resize when the soft keyboard opens instead of leaving the keyboard
        // over the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mView = view;

        mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
        lnrCountryCode = (LinearLayout) view.findViewById(R.id.lnrCountryCode);
        tvCountryCode = (TextView) view.findViewById(R.id.tvCountryCode);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvNumber = (TextView) view.findViewById(R.id.tvNumber);
        tvDesc = (TextView) view.findViewById(R.id.tvDesc);
        imgNext = (ImageView) view.findViewById(R.id.imgNext);
        imgarrDown = (ImageView) view.findViewById(R.id.imgarrDown);
        etMobile = (EditText) view.findViewById(R.id.etMobile);

        tvNumber.setTypeface(LoginActivity.REGULAR);
        tvDesc.setTypeface(LoginActivity.LIGHT);

        // Starts as a bare "+", which the next button's check treats as no country chosen.
        tvCountryCode.setText("+");

        //First 3 setSpan(): for color
        //Last setSpan(): for font
        Spannable span = new SpannableString("ENTER YOUR PHONE NUMBER");
        // Span indices are tied to this exact text, ends exclusive: 0-5 is "ENTER", 6-16 is "YOUR
        // PHONE", 16-23 is " NUMBER" with its leading space. Changing the text means recounting
        // them.
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#00d3e6")), 0, 5,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.WHITE), 6, 16,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#00d3e6")), 16,
                23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new CustomTypefaceSpan(LoginActivity.REGULAR), 0, 23,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvTitle.setText(span);

        manager=mActivity.getSupportFragmentManager();

        // If the picker's code matches no entry in code_array, mCode stays empty and the label
        // becomes just "+", which the next button then rejects. After a successful pick the arrow
        // is hidden, leaving this row as the only way to pick again.
        lnrCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CountryPicker picker = CountryPicker.newInstance("Select Country");
                picker.show(mActivity.getSupportFragmentManager(), "COUNTRY_PICKER");

                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        String mCode = "";

                        for (int i = 0; i < code_array.length; i++) {

                            String[] mcode = code_array[i].split(",");
                            if (mcode[1].equals(code)) {
                                mCode = mcode[0];
                                break;
                            }
                        }

                        tvCountryCode.setText("+" + mCode);
                        imgarrDown.setVisibility(View.GONE);
                        picker.dismiss();
                    }
                });


            }
        });

        // Repeats the row's picker flow exactly, so tapping the arrow or the row gives the same
        // result.
        imgarrDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CountryPicker picker = CountryPicker.newInstance("Select Country");
                picker.show(mActivity.getSupportFragmentManager(), "COUNTRY_PICKER");

                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        String mCode = "";

                        for (int i = 0; i < code_array.length; i++) {

                            String[] mcode = code_array[i].split(",");
                            if (mcode[1].equals(code)) {
                                mCode = mcode[0];
                                break;
                            }
                        }

                        tvCountryCode.setText("+" + mCode);
                        imgarrDown.setVisibility(View.GONE);
                        picker.dismiss();
                    }


                });
            }


        });

        // The number field is checked before the country label, and one snackbar is shown per
        // failing case. Only when both checks pass is the keyboard hidden and setRegister called.
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile_num = etMobile.getText().toString();
                String country_num = tvCountryCode.getText().toString();
                if (TextUtils.isEmpty(mobile_num)) {
                    Snackbar.make(mView, "Please enter Number", Snackbar.LENGTH_LONG).show();
                }else if (TextUtils.isEmpty(country_num) || country_num.equals("+")){
                    Snackbar.make(mView, "Please select country code", Snackbar.LENGTH_LONG).show();
                }else {
                    hideKeyBoard(etMobile);
                    setRegister(mobile_num,country_num);
                }
            }
        });
        // Both animations replay every time the view is created, including after returning from
        // the back stack.
        move();
        slideUp();
        return view;
    }

    public void move(){
        Animation move_anim = AnimationUtils.loadAnimation(mActivity, R.anim.move);
        mainLayout.startAnimation(move_anim);
    }

    public void slideUp(){
        Animation move_anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up);
        imgNext.startAnimation(move_anim);
    }

    /**
     * Builds the full number from the country label and the typed number, keeps only its digits,
     * validates it with Patterns.PHONE, and parses it to a long. It then shows a progress dialog
     * and posts the registration, and the callbacks below handle the reply.
     */
    private void setRegister(String mobile_num, String country_num) {
        /* Handle precondition: mobile number */
        user_name = name;
        // The value stored under "regId" is sent as the last request field.
        String token = getLoadedData("regId");
        // Repeats the emptiness checks from the next button so that this method rejects empty
        // input on its own.
        if (TextUtils.isEmpty(country_num.trim())) {
            Toast.makeText(getActivity(), "Please Enter Country code", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mobile_num)) {
            Toast.makeText(getActivity(), "Please Enter Number", Toast.LENGTH_SHORT)
                    .show();
            return;
        } else { // handle remaining characters like +, -, whitespaces
            mobile_num = country_num + mobile_num;
            // Every run of non-digits is removed. For example, "+44" and "7700 900-123" become
            // "+447700 900-123", which becomes "447700900123".
            mobile_num = mobile_num.replaceAll("\\D+", "");

            if (!isValidMobileNumber(mobile_num)) {
                Snackbar.make(mView, "Please enter Number", Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        // Patterns.PHONE takes any length; a digit string above Long.MAX_VALUE (more than 19
        // digits) is refused here like any other invalid number.
        try {
            this.mobile_number = Long.parseLong(mobile_num);
        } catch (NumberFormatException e) {
            Snackbar.make(mView, "Please enter Number", Snackbar.LENGTH_LONG).show();
            return;
        }

        // Both the success and failure callbacks dismiss this dialog.
        pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage("Loading...");
        pDialog.show();

        FindMeApiAdapter.getApiService().postRegister(
                mobile_number,
                user_name,
                latitude,
                longitude,
                address,
                batery_percentage,
                charging_status,
                "Android",
                token).enqueue(new Callback<ResponseRegister>() {
            @Override
            public void onResponse(Call<ResponseRegister> call, Response<ResponseRegister> response) {
                pDialog.dismiss();
                // Only a 200 reply moves on; any other code closes the dialog and shows no
                // message.
                if (response.code() == 200) {

                    long mUserId = response.body().getData().getUserId();
                    String mReg = response.body().getData().getMobileReg();
                    String mMsg = response.body().getData().getMessage();
                    saveLoadedData("userId", String.valueOf(mUserId));
                    saveLoadedData("userName", user_name);
                    saveLoadedData("RegMobile", mReg);

                    // The OTP screen receives the new user id as a string plus the name sent in
                    // the request.
                    changeFragment(VerifyOTPFragment.newInstance(String.valueOf(mUserId),user_name), "");

                }
            }

            @Override
            public void onFailure(Call<ResponseRegister> call, Throwable t) {
                Log.e(TAG, t.toString());
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                try {
                    // getResources throws IllegalStateException when the fragment is no longer
                    // attached, which can happen if the failure arrives after the user has left
                    // this screen.
                    SnackBarError.init(mView);
                    SnackBarError.getSnackBar(getResources().getString(R.string.internet_error)).show();
                }catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true only for non-empty input that matches Patterns.PHONE in full. Here the input is
     * already digits only.
     */
    private boolean isValidMobileNumber(String mobileNum) {
        boolean isValid = false;
        if(!TextUtils.isEmpty(mobileNum)){
            /*Match against Android's phone number pattern*/
            CharSequence inputString = mobileNum;
            Pattern pattern = Patterns.PHONE; // android.util.Patterns;
            Matcher matcher = pattern.matcher(inputString);
            if (matcher.matches()) {
                isValid = true;
            }
        }
        return isValid;
    }
}
