/*
 * Runs a timed share of the user's link from a panel of share buttons, with a countdown, an Extend
 * button and a Stop button. A share button stores a target in pos and posts status 0 for the user.
 * The returned link is shortened in URLShort, which stores an expiry 45 minutes ahead under
 * "shareTimer" along with the short link, then hands the link to sendLink for the app that pos
 * picks. Whether "shareTimer" holds a value decides which panel setUI shows. A Handler ticks once
 * a second to redraw the countdown and calls stopSharing once the expiry has passed, which clears
 * the timer and posts status 1.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.utils.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *
 * A simple {@link BaseFragment} subclass. Use the {@link ShareFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public class ShareFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "ShareFragment";
    /**
     * Static and public, so it can be read without a reference to the fragment; true only between
     * onResume and onPause.
     */
    public static boolean isShareFragmentOpen;

    /**
     * Request code for the SEND_SMS permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int SEND_SMS = 123;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private int mUserId;
    FragmentActivity mActivity;


    TextView tvTimer, tvLink;

    /**
     * Last text given to share(), kept so the chooser can still be opened with it once the
     * permission reply arrives.
     */
    String mText;
    /**
     * Put before every short link in sendLink, so the text sent reads as this sentence followed by
     * the link.
     */
    String linkMsg = "Follow my places on Find me here: ";

    ImageView imgMessage, imgWhatsapp, imgFB, imgTwitter, imgEmail, imgClose, imgMoreapps;
    LinearLayout lndShareing, lnrExtend, lndMain, lnrStop, lnrShare;
    /**
     * Chosen target: 1 SMS, 2 WhatsApp, 3 Facebook, 4 Twitter, 5 mail, 6 generic chooser; -1 until
     * a share button is pressed.
     */
    int pos = -1;
    /**
     * Expiry in epoch milliseconds, copied from the stored "shareTimer" and read by each countdown
     * tick.
     */
    long mExpirationTime;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ShareFragment.
     */
    public static ShareFragment newInstance(String param1, String param2) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);

        // The two strings travel in the arguments Bundle and are read back in onCreate.
        fragment.setArguments(args);
        return fragment;
    }

    public ShareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }

        // Held for the whole fragment and used for toasts, the progress dialog, package queries
        // and starting intents.
        mActivity = getActivity();

        setActionBar(mActivity);
        try {
            // A stored id that is not a number falls back to 0, which is then sent with every
            // postshare call.
            mUserId = Integer.parseInt(getLoadedData("userId"));
        } catch (NumberFormatException ex) {
            mUserId = 0;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_share, container, false);

        imgMessage = (ImageView) v.findViewById(R.id.imgMessage);
        imgWhatsapp = (ImageView) v.findViewById(R.id.imgWhatsapp);
        imgFB = (ImageView) v.findViewById(R.id.imgFB);
        imgTwitter = (ImageView) v.findViewById(R.id.imgTwitter);
        imgEmail = (ImageView) v.findViewById(R.id.imgEmail);
        imgClose = (ImageView) v.findViewById(R.id.imgClose);
        imgMoreapps = (ImageView) v.findViewById(R.id.imgMoreapps);
        tvTimer = (TextView) v.findViewById(R.id.tvTimer);
        tvLink = (TextView) v.findViewById(R.id.tvLink);
        lndShareing = (LinearLayout) v.findViewById(R.id.lndShareing);
        lnrExtend = (LinearLayout) v.findViewById(R.id.lnrExtend);
        lndMain = (LinearLayout) v.findViewById(R.id.lndMain);
        lnrStop = (LinearLayout) v.findViewById(R.id.lnrStop);
        lnrShare = (LinearLayout) v.findViewById(R.id.lnrShare);

        imgMessage.setOnClickListener(this);
        imgWhatsapp.setOnClickListener(this);
        imgFB.setOnClickListener(this);
        imgTwitter.setOnClickListener(this);
        imgEmail.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        imgMoreapps.setOnClickListener(this);
        lnrExtend.setOnClickListener(this);
        lnrStop.setOnClickListener(this);
        lnrShare.setOnClickListener(this);

        // Called only after every view is found, since setUI changes panel visibility and may
        // write the link and start the countdown.
        setUI();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        isShareFragmentOpen = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isShareFragmentOpen = false;
    }

    private void setUI() {
        // Chooses the panel from stored state alone, so a share started earlier comes back with
        // its link and countdown after the view is rebuilt.
        if (isStartedSharing()) {
            lndShareing.setVisibility(View.VISIBLE);
            lndMain.setVisibility(View.GONE);
            String shareTimer = getLoadedData("shareTimer");
            String link = getLoadedData("link");

            // isStartedSharing has already ruled out an empty value here; the stored text is the
            // expiry that URLShort or extendTimme saved.
            long time = Long.parseLong(shareTimer);

            tvLink.setText(link);

            mExpirationTime = time;
            startUpdateTimer();

        } else {
            lndShareing.setVisibility(View.GONE);
            lndMain.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgMessage:
                // pos must be set before the request, because it is read only later in sendLink
                // when the shortened link arrives. Pressing another button first changes which app
                // receives it.
                pos = 1;
                getBigUrl(0);
                break;

            case R.id.imgWhatsapp:
                pos = 2;
                getBigUrl(0);
                break;

            case R.id.imgFB:
                pos = 3;
                getBigUrl(0);
                break;

            case R.id.imgTwitter:
                pos = 4;
                getBigUrl(0);
                break;

            case R.id.imgEmail:
                pos = 5;
                getBigUrl(0);
                break;

            case R.id.imgClose:
                // Close only navigates back; it does not stop a running share.
                back();
                break;

            case R.id.imgMoreapps:
                pos = 6;
                getBigUrl(0);
                break;

            case R.id.lnrShare:
                // The whole share row and the more-apps icon both lead to the generic chooser.
                pos = 6;
                getBigUrl(0);
                break;

            case R.id.lnrExtend:
                extendTimme();
                break;

            case R.id.lnrStop:
                stopSharing();
                break;
        }
    }

    /**
     * status is sent to postshare unchanged. The share buttons pass 0 and stopSharing passes 1.
     * A non-empty link in the reply to a share (0) is shortened and then goes through sendLink; the
     * reply to a stop starts nothing.
     */
    private void getBigUrl(final int status) {
        Call<MainResponse> shareCall = FindMeApiAdapter.getApiService().postshare(mUserId, status);
        shareCall.enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                // A reply with no body or with an error message is dropped without a message to
                // the user, unlike a network failure.
                if (response.body() != null && response.body().getErrorMessage() == null) {
                    String bigUrl = response.body().getData().getShareLink();
                    if (status == 0 && !TextUtils.isEmpty(bigUrl)) {
                        // The host part of the returned link is replaced before shortening, so the
                        // shortener and the recipients see the rewritten address.
                        bigUrl = bigUrl.replace("203.0.113.10", "share-server.example");
                        // Shortening runs on an AsyncTask. Sharing only counts as started once it
                        // succeeds, since URLShort writes "shareTimer".
                        new URLShort(mActivity).execute(bigUrl);
                    }

                }
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // Covers requests that never got a reply; the timer and panels stay as they were.
                Toast.makeText(mActivity, "please check internet connection", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void extendTimme() {
        // Extend does nothing unless a share is running. It adds to the stored expiry rather than
        // to the current time.
        if (isStartedSharing()) {
            String shareTimer = getLoadedData("shareTimer");
            long time = Long.parseLong(shareTimer);
            // Example: a stored expiry of 1,000,000 ms becomes 1,900,000 ms, since 15 minutes is
            // 900,000 ms.
            time += TimeUnit.MINUTES.toMillis(15);
            saveLoadedData("shareTimer", String.valueOf(time));
            mExpirationTime = time;
            startUpdateTimer();

            String link = getLoadedData("link");
            tvLink.setText(link);
        }

    }

    private void stopSharing() {
        // The empty value makes isStartedSharing false from now on. Removing the callback ends the
        // tick chain before the panels switch back.
        saveLoadedData("shareTimer", "");
        mHandler.removeCallbacks(updateRemainingTimeRunnable);
        lndShareing.setVisibility(View.GONE);
        lndMain.setVisibility(View.VISIBLE);
        // Status 1 tells the server the share has ended; getBigUrl starts no shortening for this
        // reply.
        getBigUrl(1);

    }

    /**
     * Sharing counts as active whenever a non-empty timer is stored. The timer's tick compares the
     * expiry with the clock and stops the share once it has passed.
     */
    private boolean isStartedSharing() {
        return !TextUtils.isEmpty(getLoadedData("shareTimer"));
    }



    public void onSendMail(String txtMsg) {

        final Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);
        sendMail.setType("text/plain");

        sendMail.putExtra(Intent.EXTRA_EMAIL, "");
        String subject = "Follow my places on Find me";
        sendMail.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendMail.putExtra(Intent.EXTRA_TEXT, txtMsg);

        ResolveInfo gmail = null;
        final PackageManager pm = mActivity.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(sendMail, 0);

        // Every match is checked, so if more than one activity qualifies, the last one in the list
        // is used.
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm")
                    || info.activityInfo.name.toLowerCase().contains("gmail"))
                gmail = info;

        // The mail intent is started only with a Gmail match. Otherwise share() opens the chooser
        // or asks for SMS permission.
        if (gmail != null) {
            sendMail.setClassName(gmail.activityInfo.packageName,
                    gmail.activityInfo.name);
            startActivityForResult(sendMail, 1);
        } else
            share(txtMsg);

    }

    private void onClickTwitter(String txtMsg) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Limiting the intent to one package makes startActivity throw ActivityNotFoundException
        // when that app is missing, which triggers the chooser fallback.
        shareIntent.setPackage("com.twitter.android");
        shareIntent.putExtra(Intent.EXTRA_TEXT, txtMsg);
        try {
            mActivity.startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            share(txtMsg);
        }
    }


    private void onClickFacebook(String txtMsg) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setPackage("com.facebook.katana");
        shareIntent.putExtra(Intent.EXTRA_TEXT, txtMsg);
        try {
            mActivity.startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            share(txtMsg);
        }

    }


    private void onClickWhatsApp(String txtMsg) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setPackage("com.whatsapp");
        shareIntent.putExtra(Intent.EXTRA_TEXT, txtMsg);
        try {
            mActivity.startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            share(txtMsg);
        }

    }

    private void sendMessage(String txtMsg) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);

            // The "sms:" address with no number opens a messaging app on a new message with
            // sms_body filled in.
            smsIntent.setData(Uri.parse("sms:"));
            smsIntent.putExtra("sms_body", txtMsg); // the SMS text
            startActivity(smsIntent);

        } catch (IllegalStateException e) {
            // Only logged; no fallback is tried and the user sees nothing.
            e.printStackTrace();
        } catch (ActivityNotFoundException ex) {
            // No messaging app: the generic chooser, as the other share buttons fall back to.
            share(txtMsg);
        }
    }

    private void share(String txtMsg) {
        // Saved before the permission check so that onRequestPermissionsResult can reuse the text.
        mText = txtMsg;
        // The plain chooser opens only when SEND_SMS is already granted; otherwise the permission
        // is requested first.
        if (isSMSAllowed()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, txtMsg);
            mActivity.startActivity(Intent.createChooser(intent, ""));
        } else {
            requestMessagePermission();
        }

    }


    private void sendLink(String txtMsg) {

        txtMsg = linkMsg + txtMsg;

        // Any other pos, such as the initial -1, sends nothing, but the stored timer and link
        // still switch the panel below.
        if (pos == 1) {
            sendMessage(txtMsg);
        } else if (pos == 2) {
            onClickWhatsApp(txtMsg);
        } else if (pos == 3) {
            onClickFacebook(txtMsg);
        } else if (pos == 4) {
            onClickTwitter(txtMsg);
        } else if (pos == 5) {
            onSendMail(txtMsg);
        } else if(pos==6){
            share(txtMsg);
        }
        // By now URLShort has saved the timer and link, so setUI shows the sharing panel and
        // starts the countdown.
        setUI();

    }

    /**
     * Inner class, so its callbacks reach the fragment's saveLoadedData and sendLink directly.
     */
    private class URLShort extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        String longUrl;
        FragmentActivity context;


        public URLShort(FragmentActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            // The dialog is shown only while the activity is still running; dismiss is called
            // later either way.
            if (!context.isFinishing()) {
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            longUrl = args[0];
            // The network call runs off the main thread. The result is taken to be JSON text or
            // null.
            return Utils.shorten(longUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();

            // A null result or JSON without "id" stores nothing, so sharing does not start and no
            // app is opened.
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String shortLink = jsonObject.getString("id");

                    long time = System.currentTimeMillis();
                    // Example: a reply at 1,000,000 ms stores 3,700,000 ms, since 45 minutes is
                    // 2,700,000 ms.
                    time += TimeUnit.MINUTES.toMillis(45);
                    saveLoadedData("shareTimer", String.valueOf(time));
                    saveLoadedData("link", shortLink);
                    // Saving comes first because sendLink ends with setUI, which reads both stored
                    // values.
                    sendLink(shortLink);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The first tick is one second out; after that each tick queues the next itself.
     */
    private void startUpdateTimer() {
        // Update remaining time once per second
        mHandler.postDelayed(updateRemainingTimeRunnable, 1000L);
    }

    public void updateTimeRemaining(long currentTime) {
        // Example: a difference of 3,725,000 ms shows "1:2:5". The fields are not zero-padded, and
        // hours wrap at 24. Once the expiry has passed, sharing stops as the Stop button stops it.
        long timeDiff = mExpirationTime - currentTime;
        if (timeDiff > 0) {
            int seconds = (int) (timeDiff / 1000) % 60;
            int minutes = (int) ((timeDiff / (1000 * 60)) % 60);
            int hours = (int) ((timeDiff / (1000 * 60 * 60)) % 24);
            tvTimer.setText(hours + ":" + minutes + ":" + seconds);
        } else {
            stopSharing();
        }
    }


    /**
     * Created with the fragment, so its runnables run on the looper of the thread that built the
     * fragment.
     */
    private Handler mHandler = new Handler();
    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                long currentTime = System.currentTimeMillis();
                // Each tick schedules the next one first, so the chain runs until stopSharing
                // removes the callback, also when this tick finds the expiry passed.
                mHandler.postDelayed(updateRemainingTimeRunnable, 1000);
                updateTimeRemaining(currentTime);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    public boolean isSMSAllowed() {
        // A finishing activity is treated as having no permission, so share() then goes to
        // requestMessagePermission, which also returns at once.
        if (mActivity.isFinishing()) {
            return false;
        }
        int hasSendSmsPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.SEND_SMS);

        if (hasSendSmsPermission == PackageManager.PERMISSION_GRANTED)
            return true;
        else {
            return false;
        }


    }

    public void requestMessagePermission() {
        if (mActivity.isFinishing()) {
            return;
        }

        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.SEND_SMS);
        // The fragment's own requestPermissions is used, so the reply comes to this fragment's
        // onRequestPermissionsResult under SEND_SMS.
        requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                SEND_SMS);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case SEND_SMS: {
                // An empty result array, which can occur if the request is cancelled, or a denial
                // leaves the text unshared with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, mText);
                    // Opens the same chooser share() would have opened, using the text saved in
                    // mText.
                    mActivity.startActivity(Intent.createChooser(intent, ""));

                }

            }

        }
    }
}
