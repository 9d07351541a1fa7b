/*
 * Drives the last step of sign-in: it gets the contacts permission, uploads the address book once,
 * then leaves for the main screen. Three entry points lead to uploadContacts: the button, onResume
 * and the permission result. The shared isNext flag lets only the first of them start it.
 * uploadContacts shows pDialog and runs UploadContactsTask, which reads contacts on a worker
 * thread and posts them from the main thread. Both the success and the failure callbacks of that
 * post end in openMain, which dismisses pDialog and replaces the host activity.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.Permission.GetPermission;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.Data;

import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks for the contacts permission. Once it is granted the phone's contacts are read and uploaded
 * as FindNewFriendFragment does, then MainActivity starts and LoginActivity finishes. While it is
 * refused the screen stays and its button asks again.
 */
public class ContactPermFragment extends BaseFragment {

    private static final String TAG = "ContactPermFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code return
     * early. LocatFragment uses 21, so the two screens' answers stay apart.
     */
    private static final int REQUEST_CONTACTS = 22;

    private String mParam1;
    private String mParam2;
    View mView;
    Button btnAllow;
    /**
     * Null until uploadContacts first runs; openMain dismisses it only if it is still showing.
     */
    private ProgressDialog pDialog;
    /**
     * Set once the upload has started, so a grant followed by onResume uploads once.
     */
    boolean isNext = false;

    public ContactPermFragment() {
        // Required empty public constructor
    }

    /**
     * Both strings go into the arguments Bundle, so they survive recreation; onCreate reads them
     * back.
     */
    public static ContactPermFragment newInstance(String param1, String param2) {
        ContactPermFragment fragment = new ContactPermFragment();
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
        mView = inflater.inflate(R.layout.fragment_contact_perm, container, false);
        btnAllow = (Button) mView.findViewById(R.id.btnAllow);
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once isNext is set and the permission is held, further taps do nothing, so one
                // upload runs at most.
                if (!isAllowed()) {
                    askPermission();
                } else if (!isNext) {
                    uploadContacts();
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
            uploadContacts();
        }
    }

    private boolean isAllowed() {
        return GetPermission.isPermissionAllowed(mActivity, Manifest.permission.READ_CONTACTS);
    }

    private void askPermission() {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the super call handle codes this fragment did not ask with.
        if (requestCode != REQUEST_CONTACTS) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a refusal and shows
        // the Snackbar.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!isNext) {
                uploadContacts();
            }
        } else if (mView != null) {
            Snackbar.make(mView, "Contacts permission is needed to find your friends", Snackbar.LENGTH_LONG).show();
        }
    }

    private void uploadContacts() {
        // Set before any async work starts, so a later onResume, tap or permission result cannot
        // start a second task while the first is still running.
        isNext = true;
        pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage("Loading...");
        pDialog.show();
        // The "" argument is never read; doInBackground ignores its parameters.
        new UploadContactsTask().execute("");
    }

    /**
     * Same rules as FindNewFriendFragment.readContacts: one {"name", "number"} object per distinct
     * number, with hyphens and spaces removed and numbers of 9 characters or fewer dropped.
     */
    private JSONArray readContacts() {
        JSONArray jsonArray = new JSONArray();
        Set<String> phoneNumbers = new HashSet<>();
        ContentResolver cr = mActivity.getContentResolver();
        // The null projection and selection return every contact with every column; a null cursor
        // yields an empty array and still leads to an upload.
        Cursor phones = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (phones == null) {
            return jsonArray;
        }
        while (phones.moveToNext()) {
            String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
            String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // HAS_PHONE_NUMBER comes back as a string; contacts with 0 skip the per-contact phone
            // query.
            if (Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                // One query per contact for its phone rows, matched on CONTACT_ID with the id
                // bound as the argument.
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                while (pCur.moveToNext()) {
                    String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                    number = number.replace("-", "").replace(" ", "");
                    // Example: "+1 555-123-4567" becomes "+15551234567" (12 characters) and is
                    // kept, while "555 1234" becomes "5551234" (7) and is dropped. The Set's add
                    // returns false for a number already seen, so the first contact's name wins.
                    if (number.length() > 9 && phoneNumbers.add(number)) {
                        try {
                            jsonArray.put(new JSONObject().put("name", name).put("number", number));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                pCur.close();
            }
        }
        phones.close();
        return jsonArray;
    }

    private void postContacts(JSONArray jsonArray) {
        // userId is stored as text and parsed to an int for the body.
        int userId = Integer.parseInt(getLoadedData("userId"));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("contacts", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is {"user_id": <id>, "contacts": [...]} sent as UTF-8 JSON.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));

        // Retrofit on Android calls back on the main thread, so openMain can touch the dialog and
        // start an activity directly.
        FindMeApiAdapter.getApiService().postContactData(body).enqueue(new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                // The uploaded flag is stored only on HTTP 200; either way the main screen opens.
                if (response.code() == 200) {
                    saveLoadedData("isContactUploaded", "true");
                }
                openMain();
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                Log.e(TAG, t.toString());
                openMain();
            }
        });
    }

    private void openMain() {
        // The isShowing check keeps a dialog that is already gone from being dismissed twice.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        // Finishing the host activity right after the start means Back from MainActivity does not
        // return to this screen.
        mActivity.startActivity(new Intent(mActivity, MainActivity.class));
        mActivity.finish();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the cursor
     * reads stay off the UI and the network call is enqueued from the UI thread.
     */
    private class UploadContactsTask extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... params) {
            return readContacts();
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            postContacts(jsonArray);
        }
    }
}
