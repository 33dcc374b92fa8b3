/*
 * Shows the signed-in user's profile screen, where they can edit their nickname and avatar, toggle
 * notification and photo auto-save settings, re-verify their phone number, open the terms or store
 * page, and log out. onCreate loads the current Parse user, opens that user's local database and
 * builds every view in initView, which needs a non-null user. A new avatar travels from the picker
 * result through saveBitmapLocally into changeAvatar, which uploads a ParseFile that
 * updateUserInfo only attaches to the user when the validate button is pressed. Socket listeners
 * that adjust group member and read counts in the database are registered in onResume and removed
 * in onPause. Logout first asks the server to drop the device token, then LogoutUser wipes local
 * state and restarts at the splash screen.
 */
package com.brinovik.app.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mvc.imagepicker.ImagePicker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupHeader.GroupHeader;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.views.BlurFrescoTransformation;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends BaseActivity {

    private static final String TAG = ProfileActivity.class.getSimpleName();

    /*
     * Firebase related code.
     */
    private static final int RC_SIGN_IN = 123;

    //View bindings
    private ImageView img_profile;
    private EditText et_username;
    private SimpleDraweeView img_profile_bckg;

    //current parse user
    private PUser user;
    /**
     * Set by the username text watcher and never reset; updateUserInfo reads it to decide whether
     * there is anything to save.
     */
    private boolean username_changed;
    /**
     * Null until changeAvatar uploads a new picture; a non-null value tells updateUserInfo to
     * attach it to the user.
     */
    private ParseFile imageFile;
    /**
     * Country code for the phone sign-in screen, taken from the "location" preference and filled
     * from the device configuration in connectWithFireBase when that preference is empty.
     */
    private String locale;
    private SharedPreferences preferences;

    private ProgressDialog logoutLoader;
    private Socket mSocket;
    /**
     * Stays null when there is no current user, which is why both socket listeners check it before
     * touching the database.
     */
    private DatabaseHelper dataSource;
    /**
     * Tracks whether the socket listeners are currently registered, so onResume adds them only
     * once and onPause marks them removed.
     */
    private boolean isResumed;

    /**
     * Handles "exitroom" socket events, which arrive off the UI thread. The payload must carry an
     * int "error" of 0 and, once parsed into a GroupHeader, a string error that also parses to 0;
     * a missing "error" key raises a JSONException that is only printed. The database update runs
     * on the UI thread.
     */
    private Emitter.Listener leftGroup = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            JSONObject jsonObject = (JSONObject) args[0];
            try {
                if (jsonObject.getInt("error") == 0) {
                    final GroupHeader groupHeader = new Gson().fromJson(jsonObject.toString(), GroupHeader.class);
                    if (Integer.parseInt(groupHeader.getError()) == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // When the leaving user is the current user nothing changes; for
                                // any other member the stored member count is replaced with the
                                // value from the event and the group's read count is decremented.
                                if (!groupHeader.getData().getUserId().equals(ParseUser.getCurrentUser().getObjectId())) {
                                    if (dataSource != null) {
                                        dataSource.updateGroupCount(groupHeader.getData().getGroupId(), groupHeader.getData().getMemberCount());
                                        dataSource.updateReadCountMinus(groupHeader.getData().getGroupId());
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles "newmember" socket events. Unlike leftGroup it does not check who joined, updates
     * the member count on the socket thread and only defers the read-count increment to the UI
     * thread.
     */
    private Emitter.Listener newMember = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];

            try {
                if (jsonObject.getInt("error") == 0) {
                    final GroupHeader groupHeader = new Gson().fromJson(jsonObject.toString(), GroupHeader.class);
                    if (dataSource != null) {
                        dataSource.updateGroupCount(groupHeader.getData().getGroupId(), groupHeader.getData().getMemberCount());
                    }
                    // Static flag on StartChatActivity, set for every accepted new-member event.
                    StartChatActivity.isStartChatRoom = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dataSource != null) {
                                dataSource.updateReadCountPlus(groupHeader.getData().getGroupId());
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.ProfileActivity));

        // Restrict the image pixel to profile picture
        ImagePicker.setMinQuality(256, 256);

        //get current parse user
        user = (PUser) ParseUser.getCurrentUser();

        //get database helper instance.
        if (user != null) {
            // One database file per user, named from the Parse object id; an id of "abc123" opens
            // "Brinovik_abc123.db". deleteDBfromDevice later removes every file in the databases
            // directory, not just this one.
            dataSource = DatabaseHelper.getInstance(this, "Brinovik_" + user.getObjectId() + ".db");
        }

        //init views
        initView();

        //Invoke Socket Here
        invokeSocket();
    }

    /**
     * Uses the application-wide socket instance; listeners are attached later in onResume, so
     * connecting here does not yet route any events to this screen.
     */
    private void invokeSocket() {
        //Call Socket here
        mSocket = ByTextoApplication.getAppInstance().getSocket();
        mSocket.connect();
    }

    /**
     * Init all the views
     */
    public void initView() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Same preferences file that logout writes "ISLOGIN" into and the auto-save switch writes
        // its keys into.
        preferences = getSharedPreferences("ByTexto_Preferences", MODE_PRIVATE);
        locale = preferences.getString("location", "");

        //Action bar
        View view = findViewById(R.id.lay_action_bar);

        //action bar
        ImageView ic_left = view.findViewById(R.id.ic_left);
        ImageView ic_right = view.findViewById(R.id.ic_right);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_subtitle = view.findViewById(R.id.tv_subtitle);

        // action bar
        ic_left.setImageResource(R.drawable.ic_cancel);
        ic_right.setImageResource(R.drawable.btn_valider);
        tv_title.setText(getString(R.string.profile));
        tv_subtitle.setVisibility(View.GONE);

        ic_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ic_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The validate button only saves when there is a connection and the typed name is
                // non-empty; a blank name shows a toast and keeps the screen open.
                if (isConnection(ProfileActivity.this)) {
                    String username = et_username.getText().toString();
                    if (username.isEmpty()) {
                        Toast.makeText(ProfileActivity.this, getString(R.string.err_username), Toast.LENGTH_SHORT).show();
                    } else {
                        updateUserInfo(username);
                    }
                } else {
                    handleNoInternetConnection();
                }
            }
        });

        //profile image
        img_profile = findViewById(R.id.img_profile);

        // profile image bckg
        img_profile_bckg = findViewById(R.id.img_profile_bck);

        //username
        et_username = findViewById(R.id.et_username);

        //change number
        TextView tv_change_number = findViewById(R.id.tv_change_number);

        //cgu
        TextView tv_cgu = findViewById(R.id.tv_cgu);

        //log out
        ImageView ic_log_out = findViewById(R.id.ic_log_out);

        //Switch
        SwitchCompat switch_notif = findViewById(R.id.switch_notif);
        SwitchCompat switch_auto_save = findViewById(R.id.switch_auto_save);

        //arrow no
        ImageView ic_arrow_no = findViewById(R.id.ic_arrow_no);

        //arrow cgu
        ImageView ic_arrow_cgu = findViewById(R.id.ic_arrow_cgu);

        //rate app
        TextView tv_app = findViewById(R.id.tv_app);
        ImageView ic_arrow_app = findViewById(R.id.ic_arrow_app);

        //set version
        TextView tv_app_version = findViewById(R.id.tv_app_version);
        // Shows the version name and code joined by a dot, for example name "2.1" and code 14 give
        // "2.1.14".
        setVersion(tv_app_version);

        // Load user image
        ParseFile parseFile = user.getImageFile();
        // A user without an image file keeps the placeholder in the foreground and an empty
        // background.
        if (parseFile != null) {

            Log.e(TAG, "onCreate: ParseFile " + parseFile);

            String imagePath = user.getImageFile().getUrl();

            if (imagePath != null) {
                //Parsefile
                Glide.with(this)
                        .load(Uri.parse(imagePath))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .apply(RequestOptions.bitmapTransform(new MultiTransformation(new CenterCrop(), new RoundedCornersTransformation((int) getResources().getDimension(R.dimen._10sdp), 0))))
                        .apply(RequestOptions.placeholderOf(R.drawable.ic_profile_placeholder))
                        .into(img_profile);

                ImageRequest imageRequest =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(imagePath))
                                .setProgressiveRenderingEnabled(true)
                                .setAutoRotateEnabled(true)
                                .setResizeOptions(new ResizeOptions(720, 720))
                                .setPostprocessor(new BlurFrescoTransformation(this, 10))
                                .setLocalThumbnailPreviewsEnabled(true)
                                .build();
                // Passing the view's current controller lets Fresco reuse it instead of building a
                // fresh one.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest).setOldController(img_profile_bckg.getController()).build();
                img_profile_bckg.setController(controller);
            }

        }

        // profile image click listener
        img_profile.requestFocus();
        img_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProfilePicture();
            }
        });

        // set user name
        et_username.setText(user.getNickname());
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit marks the name as changed, even one that ends up restoring the original
                // text.
                username_changed = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //Setup click listeners

        //change phone click
        tv_change_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDigitsPhoneNumber();
            }
        });
        ic_arrow_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDigitsPhoneNumber();
            }
        });

        //Show Terms
        tv_cgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTerms();
            }
        });
        ic_arrow_cgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTerms();
            }
        });

        //Open store
        tv_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRate();
            }
        });
        ic_arrow_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRate();
            }
        });

        //logout
        ic_log_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutConfirmation();
            }
        });

        //notification
        switch_notif.setChecked(user.getNotificationEnbled());
        switch_notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                user.setNotificationEnabled(b);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.i(TAG, "User notifications updated");
                        } else {
                            Log.e(TAG, "Error updating user notifications");
                        }
                    }
                });
            }
        });

        // auto save photos
        switch_auto_save.setChecked(user.getAutoSavePhotos());
        switch_auto_save.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning auto-save on records the current time in milliseconds under
                // "autodownload_media_time"; turning it off stores 0. The boolean flag is written
                // separately, and the same value is also saved on the Parse user.
                Calendar calendar = Calendar.getInstance();

                if (isChecked) {
                    preferences.edit().putLong("autodownload_media_time", calendar.getTimeInMillis()).apply();
                } else {
                    preferences.edit().putLong("autodownload_media_time", 0).apply();
                }
                preferences.edit().putBoolean("autodownload_media_files", isChecked).apply();
                user.setAutoSavePhotos(isChecked);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.i(TAG, "User AutoSavePhotos updated");
                        } else {
                            Log.e(TAG, "Error updating user AutoSavePhotos");
                        }
                    }
                });
            }
        });

        // Taps on the info layout, the blurred background or the action bar all hide the soft
        // keyboard.
        findViewById(R.id.lay_profil_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
            }
        });

        img_profile_bckg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
            }
        });

    }

    private void setVersion(TextView tv_app_version) {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv_app_version.setText(pInfo.versionName + "." + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply custom fonts to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Hides the keyboard using the window token of the tapped view, which belongs to the same
     * window as the text field.
     */
    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Pick profile picture
     */
    private void selectProfilePicture() {
        // Check for the external storage and camera permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

            // asking user permission to view function
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        } else {
            // Camera and storage permissions are all held, so the picker chooser opens right away;
            // otherwise the request above leads to onRequestPermissionsResult with code 100.
            ImagePicker.pickImage(ProfileActivity.this, getString(R.string.pick_photo));
        }
    }

    /**
     * Handles two kinds of result: request code 234, which is treated as a picked or captured
     * image, and RC_SIGN_IN from the phone verification screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap;

        //Build a resized bitmap to use
        if (requestCode == 234 && resultCode == RESULT_OK) {
            // Path of the temporary file that a camera capture is expected to be written to.
            String filePath = Utils.getTemporalFile(this).getAbsolutePath();

            // A capture is assumed when there is no intent, no data URI, or a data URI that
            // contains the temporary file path. A camera result with a null intent therefore reads
            // the temporary file, while a gallery content URI goes through ImagePicker.
            boolean isCapturedImage = !(data != null &&
                    data.getData() != null &&
                    !data.getData().toString().contains(Utils.getTemporalFile(this).toString()));

            if (isCapturedImage) {
                //User took the picture with the camera
                bitmap = Utils.getCorrectedImage(filePath);
            } else {
                bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
            }

            // A null bitmap ends the image flow silently. The file name gets the current time in
            // milliseconds so repeated picks do not overwrite each other, and the saved copy's URI
            // is then handed to changeAvatar.
            if (bitmap != null) {
                Utils.saveBitmapLocally(this, bitmap, "profile_image_" + String.valueOf(System.currentTimeMillis()), false, new Utils.onImageSavedListener() {
                    @Override
                    public void onImageSaved(Uri selectedImage, String filePath) {
                        changeAvatar(selectedImage);
                    }
                });
            }
        }

        // Handle firebase phone verification response
        if (requestCode == RC_SIGN_IN) {
            // The response is null when the user backed out of the flow; on RESULT_OK it is used
            // directly to read the verified number.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                // The verified number is checked against existing Parse users before being stored
                // on this user.
                getParseUser(response.getPhoneNumber());
            } else {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button. Otherwise check
                // response.getError().getErrorCode() and handle the error.

                if (response == null) {
                    // User pressed back button
                    Log.e("Login", "Login canceled by User");
                    return;
                }
                // Each failure case is only logged; the user sees no message and the phone number
                // stays unchanged.
                if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    Log.e("Login", "No Internet Connection");
                    return;
                }
                if (response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
                    Log.e("Login", "Unknown Error");
                    return;
                }

                Log.e("Login", "Unknown sign in response");
            }
        }


    }

    /**
     * Permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < grantResults.length; i++) {
                    // A single denied permission stops the flow, and the picker only opens when
                    // every returned result is granted.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "Camera or read write permissions denied");
                        return;
                    }
                }
                Log.i(TAG, "Camera and read write permissions granted");
                ImagePicker.pickImage(ProfileActivity.this, getString(R.string.pick_photo));
            }
        }
    }

    /**
     * Sets user selected avatar.
     *
     * @param selectedImage selected image
     */
    public void changeAvatar(Uri selectedImage) {
        // Decodes the chosen image, scales it to 256 by 256 with its EXIF rotation applied, and
        // uploads it as a JPEG ParseFile. If opening or decoding fails, the method returns early
        // and any earlier imageFile is kept.
        Bitmap bitmap;
        try {
            InputStream in = getContentResolver().openInputStream(selectedImage);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get bitmap: " + e.getLocalizedMessage());
            return;
        }

        bitmap = Utils.createScaledBitmap(bitmap, Utils.getExifRotationFromFile(getContentResolver(), selectedImage),
                256, 256);

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // Quality 100 keeps the 256 by 256 JPEG at full quality; the bytes are uploaded under the
        // name "profile.jpg".
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100/*quality*/, bs);

        imageFile = new ParseFile("profile.jpg", bs.toByteArray());
        // The upload starts immediately, but the user record only points to this file after
        // updateUserInfo saves it.
        imageFile.saveInBackground();

        Glide.with(this)
                .load(selectedImage)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .apply(RequestOptions.bitmapTransform(new MultiTransformation(new CenterCrop(), new RoundedCornersTransformation((int) getResources().getDimension(R.dimen._10sdp), 0))))
                .apply(RequestOptions.placeholderOf(R.drawable.ic_profile_placeholder))
                .into(img_profile);

        // Preview mirrors initView but reads the local URI, uses a stronger blur radius of 15
        // instead of 10, and rotates using the image metadata.
        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(selectedImage)
                        .setProgressiveRenderingEnabled(true)
                        .setResizeOptions(new ResizeOptions(720, 720))
                        .setPostprocessor(new BlurFrescoTransformation(this, 15))
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setLocalThumbnailPreviewsEnabled(true)
                        .build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest).setOldController(img_profile_bckg.getController()).build();
        img_profile_bckg.setController(controller);
    }

    /**
     * Save all the info to parse user
     *
     * @param username update username && image
     */

    private void updateUserInfo(String username) {
        // With no edit and no new picture the screen just closes. Otherwise the typed nickname is
        // always written, even when only the picture changed.
        if (!username_changed && imageFile == null) {
            onBackPressed();
        } else {
            // Reads the current user again rather than using the field; this local variable hides
            // the field of the same name inside this method.
            PUser user = (PUser) ParseUser.getCurrentUser();
            user.setNickname(username);

            if (imageFile != null) {
                user.setImageFile(imageFile);
            }

            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // On success a toast is shown and the screen closes; on failure the error is
                    // only logged and the screen stays open.
                    if (e == null) {
                        Log.i(TAG, "Nick Name updated!");
                        Toast.makeText(ProfileActivity.this, getString(R.string.save_success), Toast.LENGTH_LONG).show();
                        onBackPressed();

                    } else {
                        Log.e(TAG, "Error updating name");
                    }
                }
            });
        }
    }

    /**
     * Change existing phone number in digits with current one
     * To Firebase
     */

    private void changeDigitsPhoneNumber() {
        connectWithFireBase();
    }

    /**
     * Connect to Firebase to verify new phone number
     */
    private void connectWithFireBase() {

        // Both tests hold only for an empty string. The device country is then used, for example
        // "FR", taking the first locale from the list on Android N and later. The value is kept in
        // the field but not written back to the preferences.
        if (locale.equalsIgnoreCase("") && locale.length() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0).getCountry();

            } else {
                locale = getResources().getConfiguration().locale.getCountry();
            }
        }
        // Opens the Firebase UI phone-number sign-in with the country preselected; the result
        // returns to onActivityResult under RC_SIGN_IN.
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(
                                Arrays.asList(
                                        new AuthUI.IdpConfig.PhoneBuilder()
                                                .setDefaultCountryIso(locale)
                                                .build()))
                        .setTheme(R.style.BlueTheme)
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * Open Term n Conditions
     */
    private void openTerms() {
        Intent intent = new Intent(ProfileActivity.this, TermsActivity.class);
        startActivity(intent);
    }

    /**
     * open Store to rate app
     */
    private void openRate() {
        String appId = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            // if GP not present on device, show the store page in RateActivity
            startActivity(new Intent(ProfileActivity.this, RateActivity.class));
        }
    }


    /**
     * Looks for any Parse user already registered with the verified number. Only when none exists
     * are the number, username and password of the current user replaced, with the password
     * derived from the number by Utils.getPassword. When one or more users match, an alert says
     * the number is in use; a query error is only logged.
     */
    private void getParseUser(final String phoneNumber) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("phoneNumber", phoneNumber);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null) {
                    if (list.size() == 0) {

                        String hash = Utils.getPassword(String.valueOf(phoneNumber));

                        user.setPhoneNumber(phoneNumber);
                        user.setUsername(phoneNumber);
                        user.setPassword(hash);

                        // set phone number in parse user
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {

                                    UIUtils.displayAlertMessage(ProfileActivity.this, "", getString(R.string.number_saved),
                                            null, false);

                                } else {
                                    Log.e(TAG, "User phone number couldn't be uploaded " + e.getMessage());
                                }
                            }
                        });
                    } else {
                        UIUtils.displayAlertMessage(ProfileActivity.this, "", getString(R.string.number_used),
                                null, false);
                    }
                } else {
                    Log.e(TAG, "Could not get parse user " + e.getMessage());
                }
            }
        });
    }


    /**
     * Ask for confirmation, then log out from parse user
     */

    private void showLogoutConfirmation() {
        //Alert box to let the customer decide
        UIUtils.displayAlertMessageTwo(this, getString(R.string.log_out_title), getString(R.string.log_out_message),
                getString(R.string.yes_text),
                getString(R.string.no_text),
                new DialogInterface.OnClickListener() {
                    // Only the positive button leads to logout; the negative button just closes
                    // the dialog.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logOut();
                    }
                }
                , true);
    }

    /**
     * Shows a progress dialog and asks the server to delete this device's push token. The socket
     * id is sent only while the socket is connected and has an id, and an empty string otherwise.
     * Any non-null JSON reply starts the local teardown whatever its content; a null result closes
     * the dialog and shows the no-connection message, so the user stays logged in.
     */
    private void logOut() {
        logoutLoader = UIUtils.createProgressDialog(this, false);

        String socketId = "";

        if (mSocket.id() != null && mSocket.connected()) {
            socketId = mSocket.id();
        }

        Ion.with(this)
                .load(Constants.SERVER_URL + "delete-device-token")
                .setMultipartParameter("user_id", user.getObjectId().toString())
                .setMultipartParameter("device_token", FirebaseInstanceId.getInstance().getToken())
                .setMultipartParameter("token_type", "1")
                .setMultipartParameter("socketId", socketId)
                .asJsonObject() // run a callback on completion
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {
                            Log.e(TAG, "Logout Api Result  : " + result.toString());
                            new LogoutUser().execute();
                        } else {
                            dismissProgressDialog();
                            handleNoInternetConnection();
                        }
                    }
                });
    }

    /**
     * Runs the local logout off the UI thread and restarts the app at SplashActivity.
     * doInBackground touches the socket, database files, external storage and preferences, so it
     * must only run after the server call in logOut has answered.
     */
    private class LogoutUser extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Parse logout
            ParseUser.logOut();
            ParseObject.unpinAllInBackground();

            //Firebase logout
            FirebaseAuth.getInstance().signOut();

            // Static flag on GroupActivity, cleared as part of logout.
            GroupActivity.isUpdateRoom = false;
            // The no-argument off removes every listener on the shared socket before it is
            // disconnected.
            mSocket.off();
            mSocket.disconnect();
            //Tear down db
            DatabaseHelper.mInstance = null;

            //delete db
            deleteDBfromDevice();

            //delete temp & profile photo directory
            File myDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Deletes the app's folder under the public Pictures directory, which holds the
            // temporary and profile photos.
            File dir = new File(myDir.getAbsolutePath() + "/Brinovik");
            if (dir.exists()) {
                try {
                    delete(dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Marks the user as logged out in the shared preferences file.
            preferences.edit().putBoolean("ISLOGIN", false).apply();

            //clear sinch user
            clearSinchUser();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread after the background work. finishAffinity closes this activity
            // and the ones below it in the task before SplashActivity is started.
            dismissProgressDialog();
            finishAffinity();

            Intent intent = new Intent(ProfileActivity.this, SplashActivity.class);
            startActivity(intent);

            ProfileActivity.this.finish();


        }
    }

    /**
     * Deletes every file directly inside the app's databases directory, covering all users'
     * database files; subdirectories are not descended into and failed deletions are ignored.
     */
    public void deleteDBfromDevice() {
        File directory = new File(getApplicationInfo().dataDir, "databases");
        Log.e(TAG, "delete Directory : " + directory);
        if (directory.isDirectory()) {
            String[] dirList = directory.list();
            for (int i = 0; i < dirList.length; i++) {
                File file = new File(directory, dirList[i]);
                file.delete();
            }
        }
    }

    /**
     * Finishes directly; the cancel button, the validate button and a successful save all close
     * the screen through this method.
     */
    @Override
    public void onBackPressed() {
        super.finish();
    }

    /**
     * Hide the progress dialog using the main thread.
     * Checking that the activity is not destroyed, also when it is not on screen
     */
    private void dismissProgressDialog() {
        // Skips dismissing once the activity is destroyed, because the dialog's window is then no
        // longer valid.
        if (!isDestroyed()) {
            if (logoutLoader != null && logoutLoader.isShowing()) {
                logoutLoader.dismiss();
            }
        }
    }

    /**
     * Check if this activity is on screen
     */
    private boolean isOnScreen() {
        // True only while the activity is resumed and not finishing.
        return !isFinishing() && isResumed;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering only when the flag is false keeps the listeners from being attached twice.
        if (!isResumed) {
            isResumed = true;
            enableSocket();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here makes the next onResume attach the listeners again.
        isResumed = false;

        if (mSocket != null) {
            disableSocket();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //dismiss given dialogue to avoid window leak
        if (logoutLoader != null && logoutLoader.isShowing()) {
            logoutLoader.dismiss();
        }
    }

    /**
     * Deletes depth-first: children are removed first, and a directory is only deleted once it is
     * empty. A file that fails to delete is ignored, which leaves its parent directory in place.
     */
    public void delete(File f) throws IOException {
        if (f.isDirectory()) {
            if (f.list().length == 0) {
                f.delete();
            } else {
                for (String fs : f.list()) {
                    delete(new File(f, fs)); // recursive delete
                }
                if (f.list().length == 0) {
                    f.delete();
                }
            }
        } else {
            f.delete();
        }
    }

    private void clearSinchUser() {
        // commit writes synchronously, which is fine here because this runs from the background
        // task; the stored username is reset to an empty string.
        SharedPreferences.Editor editor = getSharedPreferences("Sinch", Context.MODE_PRIVATE).edit();
        editor.putString("Username", "");
        editor.commit();
    }

    private void enableSocket() {
        //listens
        mSocket.on("exitroom", leftGroup);
        mSocket.on("newmember", newMember);
    }

    private void disableSocket() {
        mSocket.off("exitroom", leftGroup);
        mSocket.off("newmember", newMember);
    }
}
