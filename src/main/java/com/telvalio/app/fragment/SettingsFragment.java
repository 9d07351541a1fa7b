/*
 * Runs the settings screen, where the user picks one of three map-type tabs, turns notifications
 * on or off, edits their display name and profile photo, and opens other screens. When the view is
 * created it loads the profile from the server, falling back to locally cached values if the call
 * fails. A photo comes from either the camera or the gallery. Gallery images first pass through a
 * crop activity, and either way the result is scaled to 300 px on its longest side and kept as a
 * base64 PNG data URI in ProfileImageBytes. Save uploads that string with the name and user id.
 * The notification choice is saved and posted when it is toggled, on Save, and on every pause.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.network.VolleySingleton;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.ProgressRequestBody;
import com.telvalio.app.rest.model.ContactResponse;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.utils.Utils;
import com.telvalio.app.utils.crop.Crop;
import com.telvalio.app.utils.crop.CropImageActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends BaseFragment implements View.OnClickListener,
        ProgressRequestBody.UploadCallbacks {
    private static final String TAG = "SettingsFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * True from onResume until onPause, so other code can tell while this screen is in the
     * foreground.
     */
    public static boolean isSettingOpen = false;

    RelativeLayout rlTab1,rlTab2,rlTab3;
    TextView  rlTabText1,rlTabText2,rlTabText3;
    /**
     * Map type shown by the tabs; only 1, 2 and 4 are ever written, one for each tab, and 1 is
     * used when nothing has been saved yet.
     */
    int mapType = 1;
    View mView;
    TextView tvSave;
    EditText tvNameFull;
    LinearLayout lnrSendFeedback, lnrAbout, lnrNotification, lnrGhost, lnrTerms, lnrShare,lnrCCTV;
    Switch switchNotification;
    ImageView ingCancel;
    CircleImageView imageProfile;
    private ProgressBar mProgress;

    boolean isGalleryImage;
    boolean isGeneralNotify;
    boolean isCamaraImage;
    private SharedPreferences mPrefs;
    ImageLoader  mImageLoader;
    ImageLoader imageLoader;
    ProgressDialog pDialog;

    /**
     * Request codes used to send results to onActivityResult and onRequestPermissionsResult;
     * PIC_CROP is what the crop activity returns under.
     */
    public static final int PIC_CROP = 103;
    private static final String IMAGE_DIRECTORY_NAME = "FindMe";
    public static final int MY_PERMISSIONS_REQUEST_READ_CAMERA = 101;
    public static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 102;
    private static final int MY_REQUEST_CODE = 104;
    private File file;
    /**
     * The leading slash does no harm, because new File(parent, child) still resolves this name
     * inside the parent folder.
     */
    private final String tempFileName = "/.image.png";
    private float image_degree_rotation, gallery_degree_rotation;
    private String which_picture = "";
    boolean isSelectImage = false;
    /**
     * Empty until an image is picked; afterwards it holds a "data:image/png;base64," prefix
     * followed by the encoded PNG, and it is what uploadImage sends.
     */
    String ProfileImageBytes = "";
    int mUserId = 0;
    /**
     * Path of the last chosen image file, either the crop output or the saved camera JPEG;
     * uploadImage builds a File from it.
     */
    String selectedPath ="";

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings into the argument bundle, so they survive the fragment being recreated and
     * onCreate can read them back.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public static final int REQUEST_GALLERY = 100;
    public static final int REQUEST_CAMERA = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setActionBar(getActivity());
        // Expects a numeric "userId" already saved; Integer.parseInt throws NumberFormatException
        // if the stored value is empty or not a number.
        mUserId = Integer.parseInt(getLoadedData("userId"));
        // A saved "mapType" string replaces the default of 1; it must parse as an int for the same
        // reason as userId.
        if (!TextUtils.isEmpty(getLoadedData("mapType"))) {
            mapType = Integer.parseInt(getLoadedData("mapType"));
        }
    }

    /**
     * Every view must be found and given its listener before setUI, updateNotiUI and getProfile
     * run, because all three write to these views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        mView = root;
        mProgress = (ProgressBar)  root.findViewById(R.id.progressBar);
        lnrSendFeedback = (LinearLayout) root.findViewById(R.id.lnrSendFeedback);
        lnrAbout = (LinearLayout) root.findViewById(R.id.lnrFAQ);
        lnrNotification = (LinearLayout) root.findViewById(R.id.lnrNotification);
        lnrGhost = (LinearLayout) root.findViewById(R.id.lnrGhost);
        lnrTerms = (LinearLayout) root.findViewById(R.id.lnrTerms);
        lnrShare = (LinearLayout) root.findViewById(R.id.lnrShare);
        lnrCCTV = (LinearLayout) root.findViewById(R.id.lnrCCTV);
        rlTab1 = (RelativeLayout) root.findViewById(R.id.rlTab1);
        rlTab2 = (RelativeLayout) root.findViewById(R.id.rlTab2);
        rlTab3 = (RelativeLayout) root.findViewById(R.id.rlTab3);

        imageProfile = (CircleImageView) root.findViewById(R.id.imageProfile);
        ingCancel = (ImageView) root.findViewById(R.id.ingCancel);
        switchNotification = (Switch) root.findViewById(R.id.switchNotification);
        // This default is replaced right away by the saved value in updateNotiUI.
        switchNotification.setChecked(true);
        imageProfile.setOnClickListener(this);
        lnrAbout.setOnClickListener(this);
        lnrNotification.setOnClickListener(this);
        lnrGhost.setOnClickListener(this);
        lnrTerms.setOnClickListener(this);
        lnrSendFeedback.setOnClickListener(this);
        lnrShare.setOnClickListener(this);
        lnrCCTV.setOnClickListener(this);

        tvNameFull = (EditText) root.findViewById(R.id.tvNameFull);
        tvSave = (TextView) root.findViewById(R.id.tvSave);
        rlTabText1 = (TextView) root.findViewById(R.id.rlTabText1);
        rlTabText2 = (TextView) root.findViewById(R.id.rlTabText2);
        rlTabText3 = (TextView) root.findViewById(R.id.rlTabText3);

        rlTab1.setOnClickListener(this);
        rlTab2.setOnClickListener(this);
        rlTab3.setOnClickListener(this);
        ingCancel.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        setUI(mapType);
        updateNotiUI();
        getProfile();
        return root;
    }

    /**
     * Highlights one tab with a white background and black text and shows the others as
     * transparent with white text. Index 4 means the third tab, so 3 or any other value leaves the
     * colours as they were.
     */
    private void setUI(int index) {
        if (index == 1) {
            rlTab1.setBackgroundColor(Color.WHITE);
            rlTab2.setBackgroundColor(Color.TRANSPARENT);
            rlTab3.setBackgroundColor(Color.TRANSPARENT);
            rlTabText1.setTextColor(Color.BLACK);
            rlTabText2.setTextColor(Color.WHITE);
            rlTabText3.setTextColor(Color.WHITE);
        }else if (index == 2) {
            rlTab1.setBackgroundColor(Color.TRANSPARENT);
            rlTab2.setBackgroundColor(Color.WHITE);
            rlTab3.setBackgroundColor(Color.TRANSPARENT);
            rlTabText1.setTextColor(Color.WHITE);
            rlTabText2.setTextColor(Color.BLACK);
            rlTabText3.setTextColor(Color.WHITE);

        }else if (index == 4){
            rlTab1.setBackgroundColor(Color.TRANSPARENT);
            rlTab2.setBackgroundColor(Color.TRANSPARENT);
            rlTab3.setBackgroundColor(Color.WHITE);

            rlTabText1.setTextColor(Color.WHITE);
            rlTabText2.setTextColor(Color.WHITE);
            rlTabText3.setTextColor(Color.BLACK);
        }
    }
    /**
     * Reads the "notification" flag from the "Find me" preferences, defaulting to true. The switch
     * is set before the listener is attached, so showing the stored state does not itself post a
     * setting to the server.
     */
    private  void updateNotiUI (){
        mPrefs = mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        boolean isNotification = mPrefs.getBoolean("notification", true);
        switchNotification.setChecked(isNotification);
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle saves the new state and sends it to the server at once.
                postNotifi();
            }
        });
    }


    /**
     * Routes every click to its action. Tabs store their map type as "1", "2" or "4" so they match
     * the values setUI accepts and onCreate reads back.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ingCancel:
                back();
                break;
            case R.id.imageProfile:
                selectImage();
                break;
            case R.id.lnrSendFeedback:
                onSendMail("feedback@app.example", "Feedback");
                break;
            case R.id.lnrFAQ:
                changeFragment(AboutusFragment.newInstance("",""),"");
                break;
            case R.id.lnrNotification:
                postNotifi();
                break;
            case R.id.lnrGhost:
                changeFragment(GhostFragment.newInstance("",""),"");
                break;
            case R.id.lnrCCTV:
                changeFragment(CCTVFragment.newInstance("",""),"");
                break;
            case R.id.lnrTerms:
                changeFragment(TermsFragment.newInstance("",""),"");
                break;
            case R.id.lnrShare:
                changeFragment(ShareFragment.newInstance("", ""), "");
                break;
            // The UI changes at once and the choice is saved; mapType itself is not updated here
            // and is read again the next time onCreate runs.
            case R.id.rlTab1:
                setUI(1);
                saveLoadedData("mapType", "1");
                break;
            case R.id.rlTab2:
                setUI(2);
                saveLoadedData("mapType", "2");
                break;
            case R.id.rlTab3:
                setUI(4);
                saveLoadedData("mapType", "4");
                break;
            case R.id.tvSave:
                saveData();
                break;
        }
    }

    /**
     * Builds an ACTION_SEND mail intent and asks the package manager which activities can handle
     * it.
     */
    public void onSendMail(String email, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        PackageManager manager = mActivity.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;
        // Prefer the Gmail app when it is installed
        for (final ResolveInfo info : infos)
        {
            // The loop never stops early, so if several activities match, the last one listed
            // wins; if none match, the intent is sent without a fixed class and the system
            // resolves it.
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
            {
                best = info;
            }
        }
        if (best != null) {
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }
        // Request code 1 falls into the default branch of onActivityResult, so returning from the
        // mail app changes nothing here.
        startActivityForResult(emailIntent, 1);
    }

    /**
     * A blank name shows a toast and stops before anything is sent. Otherwise the notification
     * setting is posted first and then the name and any chosen image are uploaded.
     */
    private void saveData() {
        hideKeyBoard(mView);
        String name = tvNameFull.getText().toString();
        if (TextUtils.isEmpty(name)){
            Toast.makeText(mActivity,"please enter name", Toast.LENGTH_SHORT).show();
            return;
        }
        postNotifi();
        uploadImage(ProfileImageBytes,name);
    }

    @Override
    public void onResume() {
        super.onResume();
        isSettingOpen = true;
    }

    /**
     * The current switch state is saved and posted every time the screen leaves the foreground,
     * even if it was not changed.
     */
    @Override
    public void onPause() {
        postNotifi();
        super.onPause();
        isSettingOpen = false;

    }

    /**
     * Saves the switch state under "notification" and sends it to the server as 1 for on or 0 for
     * off.
     */
    private void postNotifi()
    {
        isGeneralNotify = switchNotification.isChecked();
        setBoolean(mActivity, isGeneralNotify , "notification");
        int notifyStatus = isGeneralNotify ? 1 : 0;
        PostNotificationSetting(notifyStatus);
    }

    /**
     * Shows a three-item picker. On API 23 and higher it checks runtime permissions first and asks
     * for any that are missing; the action then resumes from onRequestPermissionsResult. Below API
     * 23 it goes straight to the action.
     */
    private void selectImage() {
        final CharSequence[] items = { "Take Photo", "Choose from Library",
                "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Add Photo!");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The items are matched by their label text, so changing a label in the items
                // array means changing the comparison here too.
                if (items[item].equals("Take Photo")) {


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] PERMISSIONS = {
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };
                        // The camera path asks for both camera and storage permission together,
                        // under one request code.
                        if (!Utils.hasPermissions(mActivity, PERMISSIONS)) {
                            requestPermissions(
                                    PERMISSIONS,
                                    MY_PERMISSIONS_REQUEST_READ_CAMERA
                            );
                        } else {
                            takePicture();
                        }
                    } else {
                        takePicture();
                    }
                } else if (items[item].equals("Choose from Library")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] PERMISSIONS = {
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };
                        if (!Utils.hasPermissions(mActivity, PERMISSIONS)) {
                            requestPermissions(
                                    PERMISSIONS,
                                    MY_PERMISSIONS_REQUEST_READ_STORAGE);

                        } else {
                            uploadFromGallary();
                        }
                    } else {
                        uploadFromGallary();
                    }

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();

    }


    /**
     * Continues the action that selectImage put off. The camera request needs both permissions
     * granted and the storage request needs its single one; if any is denied, nothing happens and
     * the user has to tap the photo again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CAMERA: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    uploadFromGallary();

                }
                break;
            }
        }

    }
    /**
     * Opens a chooser for any app that returns image content; the picked URI comes back under
     * REQUEST_GALLERY.
     */
    private void uploadFromGallary() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a Picture"), REQUEST_GALLERY);
    }

    private void takePicture() {
        // No EXTRA_OUTPUT is passed, so the camera app returns only a small bitmap in the "data"
        // extra, which is what the REQUEST_CAMERA branch reads.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);

    }

    /**
     * ------------ Helper Methods ----------------------
     * */

    /**
     * Creating file uri to store image/video
     */

    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    /**
     * Only when external storage reports MEDIA_MOUNTED does this return a file inside the hidden
     * app folder. createNewFile does nothing if the file already exists, and an IOException is
     * ignored, so the returned file may not exist on disk.
     */
    private File getTempFile() {
        if (isSDCARDMounted()) {

            File f = new File(getFolderName(getActivity()), tempFileName);
            try {
                f.createNewFile();
            } catch (IOException e) {

            }
            return f;
        } else {
            return null;
        }
    }

    /**
     * Builds the hidden folder path from the external storage root plus "." and the directory
     * name. The .nomedia file is copied only when the folder is first created, which keeps media
     * scanners from indexing the temp images.
     */
    private static String getFolderName(Context cntx) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/." + IMAGE_DIRECTORY_NAME;
        File file = new File(root);
        if (!file.exists()) {
            file.mkdirs();
            copyAssets(file, cntx);
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies the bundled .nomedia asset into the folder. Any IOException is swallowed, so the
     * folder is still used without it.
     */
    private static void copyAssets(File file, Context cntx) {
        AssetManager assetManager = cntx.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(".nomedia");
            File outFile = new File(file, ".nomedia");
            // An existing .nomedia is left alone, so running this again does not overwrite it.
            if (outFile.exists()) {
                return;
            }
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (IOException e) {

        }
    }

    /**
     * Streams in 1024-byte blocks until read returns -1. Only the count actually read is written,
     * so a short final block is not padded.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }


    /**
     * Does nothing unless the result is RESULT_OK, so a cancelled camera, gallery or crop activity
     * leaves the current image as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PIC_CROP:
                    // The cropped file is decoded in full. If the bitmap passes the size check it
                    // becomes the profile image, the upload string and the selected path.
                    File outFile = new File(Crop.getOutput(data).getPath());
                    String selectedImagePath = outFile.getPath();
                    try {
                        Uri selectedImageUri = Uri.fromFile(outFile);
                        Bitmap b = null;
                        try (InputStream in = getActivity()
                                .getContentResolver().openInputStream(selectedImageUri)) {

                            b = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The image is accepted when either side is at least 192 px, so 500 x 100
                        // passes. Only images under 192 px on both sides are rejected, and a file
                        // that can't be read or decoded asks the user to try again.
                        if (b == null) {
                            Toast.makeText(getActivity(),
                                    "Try Again with compromising the image",
                                    Toast.LENGTH_LONG).show();
                        } else if (b.getWidth() >= (192) || b.getHeight() >= (192)) {
                            // Scales to at most 300 px on the longer side before display and
                            // encoding, which keeps the base64 upload string small.
                            Bitmap bitmapOrg = getResizedBitmap(b, 300);
                            imageProfile.setImageBitmap(bitmapOrg);
                            ProfileImageBytes = "data:image/png;base64,"+bitMapToString(bitmapOrg);
                            selectedPath = Crop.getOutput(data).getPath();
                        } else {
                            Toast.makeText(
                                    getActivity(),
                                    "This image is too small. Please select a photo with height and width of atleast 192 pixels",
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (OutOfMemoryError e) {
                        try {
                            // If decoding the cropped file runs out of memory, this tries to open
                            // it as a region decoder, and a failure there shows the retry toast.
                            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(selectedImagePath, false);

                        } catch (IOException ex) {
                            Toast.makeText(getActivity(),
                                    "Try Again with compromising the image",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case REQUEST_GALLERY:
                    if (data != null) {
                        try {
                            // The EXIF orientation is read from the temp crop file. ROTATE_270
                            // gives -90 degrees; every other value gives 90, including the default
                            // NORMAL when the tag is absent.
                            ExifInterface exif = new ExifInterface(getTempUri().getPath());

                            int orientation = exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                            Log.e("Orientation", "" + orientation);
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {

                                image_degree_rotation = -90;
                            } else {
                                image_degree_rotation = 90;
                            }

                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        // The picked URI is sent to the crop activity, and the crop result arrives
                        // later under PIC_CROP.
                        performCrop(data.getData());
                        isGalleryImage = true;
                    }
                    break;
                case REQUEST_CAMERA:
                    // Saves the returned thumbnail as a JPEG at quality 90 in the external storage
                    // root. The file name is the current time in milliseconds, for example
                    // 1700000000000.jpg, so each capture gets its own file. Write errors are only
                    // printed and the image is still used.
                    Bitmap bm = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                    File path = Environment.getExternalStorageDirectory();
                    File file = new File(path, System.currentTimeMillis() + ".jpg");
                    FileOutputStream fo = null;
                    try {
                        file.createNewFile();
                        fo = new FileOutputStream(file);
                        fo.write(bytes.toByteArray());
                        fo.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    isSelectImage = true;
                    // Unlike the gallery path, a camera image is not cropped or size-checked; it
                    // is scaled and encoded straight away.
                    Bitmap bitmapImage =  getResizedBitmap(bm,300);
                    imageProfile.setImageBitmap(bitmapImage);
                    ProfileImageBytes = "data:image/png;base64,"+bitMapToString(bitmapImage);
                    selectedPath = file.getAbsolutePath();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Encodes the bitmap as PNG; the quality value is ignored because PNG is lossless.
     */
    private byte[] bitmapToByte(Bitmap bm){
        // convert bitmap to byte
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Encodes as PNG and then base64 with Base64.DEFAULT, which puts line breaks into the output;
     * it is static so it can be called without a fragment instance.
     */
    public static String bitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
        byte [] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Same PNG encoding as above, but NO_WRAP gives a single-line base64 string.
     */
    private String getBytesStringFromImageView(Bitmap bm){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        return Base64.encodeToString(byteArray, Base64.NO_WRAP);

    }

    /**
     * Posts the launch onto the current thread's message queue, so the crop activity starts only
     * after the current onActivityResult call has returned.
     */
    private void performCrop(final Uri picUri) {
        Handler mUIHandler = new Handler();
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), CropImageActivity.class);
                intent.setData(picUri);
                // The crop output goes to the shared temp file, the same one whose EXIF data the
                // gallery branch reads.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                intent.putExtra("aspect_x", 1);
                intent.putExtra("aspect_y", 1);
                startActivityForResult(intent, PIC_CROP);

            }
        });
    }

    /**
     * Sends the user id, the name and the image string as form-data parts. The progress bar is
     * shown only when an image string is present. Name-only saves still go through the same upload
     * call.
     */
    private void uploadImage(String image, String name){
        // Double quotes are removed from the name, so "\"Ann\"" is sent as Ann.
        String nameText = name.replace("\"", "");
        file = new File(selectedPath);
        mProgress.setProgress(0);
        mProgress.setMax(100);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#03353E"), PorterDuff.Mode.SRC_IN);
        if (!TextUtils.isEmpty(ProfileImageBytes)) {
            mProgress.setVisibility(View.VISIBLE);
        }

        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), ProfileImageBytes);
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", "", requestFile);

        RequestBody nameBody = RequestBody.create(MediaType.parse("multipart/form-data"), nameText);
        RequestBody userId = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(mUserId));

        FindMeApiAdapter.getApiService().uploadImage(userId, nameBody,requestFile).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                int code = response.code();
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                // A parsed body counts as success: the server message is shown and the screen
                // closes. A missing body shows the HTTP code in a toast and keeps the user here.
                if (response.body() != null)
                {
                    Toast.makeText(mActivity, response.body().getData().getMessage(), Toast.LENGTH_SHORT).show();
                    back();
                }else{
                    Toast.makeText(mActivity, "Image Upload Error Code :: " +code , Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                // On a network or parsing failure the spinner is only hidden; the user gets no
                // toast and stays on the screen to try again.
                Log.e("Error Upload Image", t.toString());
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * Sets the bar to the percentage reported, on a scale of 0 to 100 set up by uploadImage.
     */
    @Override
    public void onProgressUpdate(int percentage) {
        mProgress.setProgress(percentage);
    }

    @Override
    public void onError() {

    }

    /**
     * Fills the bar to 100.
     */
    @Override
    public void onFinish() {
        mProgress.setProgress(100);
    }

    /**
     * Reads the user id again and asks the server for the profile.
     */
    private void getProfile (){
        mUserId = Integer.parseInt(getLoadedData("userId"));
        FindMeApiAdapter.getApiService().getProfile(mUserId).enqueue(new Callback<ContactResponse>() {
            @Override
            public void onResponse(Call<ContactResponse> call, Response<ContactResponse> response) {
                // A 200 response with a body saves the name, the number (under both
                // "mobile_number" and "RegMobile") and the image URL, then shows them. A 200 with
                // no body changes nothing.
                if (response.code()==200){
                    if (response.body()!=null) {
                        String name = response.body().getData().getName();
                        String mobile_number = response.body().getData().getMobile_number();
                        String image = response.body().getData().getImage();

                        saveLoadedData("name", name);
                        saveLoadedData("mobile_number",mobile_number);
                        saveLoadedData("RegMobile", mobile_number);
                        saveLoadedData("image",image);

                        setImage(image, name);
                    }
                }else{
                    // Any other status code shows the values saved by an earlier successful load.
                    String displayImageBytes = getLoadedData("image");
                    String name = getLoadedData("name");
                    setImage(displayImageBytes, name);
                }
            }

            @Override
            public void onFailure(Call<ContactResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // A failed call falls back to the cached profile just as a non-200 response does.
                String displayImageBytes = getLoadedData("image");
                String name = getLoadedData("name");
                setImage(displayImageBytes, name);
            }
        });
    }

    /**
     * Glide target that puts a loaded bitmap straight into the profile image view.
     */
    private     SimpleTarget target      = new  SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

            imageProfile.setImageBitmap(bitmap);
            }
    };

    /**
     * Returns early if onCreateView has not yet bound the name field. Otherwise it fills the name
     * with double quotes removed and, after a 10 ms delay, loads the image URL through Volley.
     */
    private void setImage(final String profilePicture, String name) {
        if (tvNameFull == null) {
            return;
        }
        name = name.replace("\"", "");
            tvNameFull.setText(name);
            Handler mUIHandler = new Handler();
            mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resource 0 means no placeholder while the image loads; default_avata is shown if
                // the load fails.
                VolleySingleton.getInstance().getImageLoader().get(profilePicture, ImageLoader.getImageListener(imageProfile,
                        0, R.drawable.default_avata));
            }
        }, 10);
    }

    /**
     * Keeps the aspect ratio and sets the longer side to maxSize, scaling up as well as down. With
     * maxSize 300, 800x600 has ratio 1.333 and becomes 300x225; 600x800 has ratio 0.75 and becomes
     * 225x300; a square image takes the else branch and becomes 300x300.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }



}
