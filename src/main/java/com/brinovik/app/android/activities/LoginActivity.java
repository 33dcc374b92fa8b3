/*
 * Registration screen: the user enters a first and last name and can add a profile picture, either
 * picked on the device or taken from a Facebook login that also fills in the names; then the data
 * is saved to the current Parse user and GroupActivity opens. Picking goes selectProfilePicture,
 * then permissions or ImagePicker, then onActivityResult, Utils.saveBitmapLocally and
 * changeAvatar, which uploads a JPEG ParseFile. The Facebook path goes initFBSdk and
 * getSocialLogin, then getFBInformation, then updateUI, which downloads and uploads the large
 * profile picture. Both paths store the upload in the shared imageFile field, which updateUserInfo
 * attaches if set, and both use the shared dialog field. onActivityResult sends results that are
 * not picker results to callbackManager, which exists only after the Facebook button is tapped.
 */
package com.brinovik.app.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mvc.imagepicker.ImagePicker;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.utils.NetwrokAvailability;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends Activity implements View.OnClickListener {
    private static final String TAG                       = LoginActivity.class.getSimpleName();
    private static final int FACEBOOK_REQUEST_CODE        = 5550;
    /**
     * Null until the Facebook button is tapped; each tap replaces it with a new manager.
     */
    private CallbackManager callbackManager;
    EditText et_FirstName, et_LastName;
    TextView tv_register, tv_FacebookLogin;
    ProgressDialog dialog;
    ImageView ic_Edit;
    SimpleDraweeView img_Profile;
    /**
     * Last profile picture handed to Parse, written on a background thread by changeAvatar or
     * updateUI; updateUserInfo attaches it to the user when it is not null.
     */
    ParseFile imageFile;
    /**
     * Set in onResume and cleared in onPause; read only by isOnScreen.
     */
    private boolean isResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the Facebook SDK with the application context before this screen makes any
        // SDK call.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);
        Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.LoginActivity));

        /** For Picture Picker */
        ImagePicker.setMinQuality(256, 256);
        // Installs a VmPolicy built with no checks enabled, replacing any VM policy active for the
        // process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        /** View Initialize */
        View topView = findViewById (R.id.lay_action_bar);
        ImageView ic_Back = topView.findViewById (R.id.ic_left);
        ImageView ic_Validate = topView.findViewById (R.id.ic_right);
        TextView tv_Title = topView.findViewById (R.id.tv_title);
        TextView tv_subTitle = topView.findViewById (R.id. tv_subtitle);
        et_FirstName         = findViewById(R.id.et_first_name);
        et_LastName          = findViewById(R.id.et_last_name);
        ic_Edit              = findViewById(R.id.ic_edit_profile);
        tv_FacebookLogin     = findViewById(R.id.tv_facebook_login);
        tv_register          = findViewById(R.id.tv_register);
        img_Profile          = findViewById(R.id.img_profile);
        RelativeLayout layParent = findViewById(R.id.lay_parent);
        View tv_Cgu1          = findViewById(R.id.tv_cgu1);

        tv_Cgu1.setOnClickListener(this);

        tv_subTitle.setVisibility(View.GONE);
        ic_Validate.setVisibility(View.VISIBLE);
        ic_Validate.setImageResource(R.drawable.btn_valider);
        ic_Validate.setVisibility(View.GONE);
        ic_Validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             }
        });
        tv_Title.setText(getString(R.string.register));
        ic_Back.setVisibility(View.GONE);
        et_LastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's Done action or on any key-down event. Register is
                // disabled first so a second submit cannot start; it is re-enabled here when a
                // field is empty, or later in the save callback. Returning true consumes the
                // event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    tv_register.setEnabled(false);
                    if(et_FirstName.getText().toString().isEmpty() ||et_LastName.getText().toString().isEmpty()){
                        tv_register.setEnabled(true);
                        Toast.makeText(LoginActivity.this, getString(R.string.all_fields), Toast.LENGTH_LONG).show();
                    } else {
                        // Arguments go last name first, matching updateUserInfo's parameter order.
                        updateUserInfo(et_LastName.getText().toString(),et_FirstName.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        ic_Edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProfilePicture();
            }
        });

        img_Profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProfilePicture();
            }
        });

        tv_FacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback manager must exist before getSocialLogin registers the login
                // callback with it.
                initFBSdk();
                getSocialLogin();
            }
        });

        tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same empty-field check as the Done action, so both entry points save only when
                // both names are filled.
                tv_register.setEnabled(false);
                if(et_FirstName.getText().toString().isEmpty() ||et_LastName.getText().toString().isEmpty()){
                    tv_register.setEnabled(true);
                    Toast.makeText(LoginActivity.this, R.string.all_fields, Toast.LENGTH_LONG).show();
                } else {
                    updateUserInfo(et_LastName.getText().toString(),et_FirstName.getText().toString());
                }
            }
        });


        layParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // A tap on the background hides the soft keyboard.
              closeKeyboard(v);
            }
        });
    }

    private void initFBSdk() {
        //Initialize callback manager
        callbackManager = CallbackManager.Factory.create();
    }

    private void getSocialLogin() {
        /** Nothing to do without a network connection */
        if (!NetwrokAvailability.isAvailable(LoginActivity.this)) {
            return;
        }
        // Asks for public_profile and email read permissions; the login result comes back through
        // onActivityResult, which forwards it to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getFBInformation(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Logging out on cancel or error clears the login state, so the next tap starts a
                // fresh login.
                LoginManager.getInstance().logOut();
             }

            @Override
            public void onError(FacebookException e) {
                LoginManager.getInstance().logOut();
            }
        });
    }

    private void getFBInformation(AccessToken token) {
        // Graph request for the user who owns the token; its callback prefills the form.
        GraphRequest accountGraphData = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // Fields default to empty strings, so a missing key or a JSONException leaves
                // those values empty while the UI update still goes ahead.
                String firstName = "", lastName = "", profileImagePath = "", email, id = "";
                Log.e("Facebook :: ", object.toString());
                try {
                    firstName = object.has("first_name") ? object.getString("first_name") : "";
                    lastName = object.has("last_name") ? object.getString("last_name") : "";
                    email = object.has("email") ? object.getString("email") : null;
                    if (object.has("id")) {
                        id = object.getString("id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Builds the picture address from the id; for example, id "123" gives a path
                // ending in "/123/picture?type=large". With no id, the segment is empty.
                profileImagePath = "https://graph.facebook.com/" + id + "/picture?type=large";
                updateUI(profileImagePath, firstName, lastName);
            }
        });

        Bundle parameters = new Bundle();
        // Limits the response to these four fields.
        parameters.putString("fields", "id, first_name, last_name, email");
        accountGraphData.setParameters(parameters);
        accountGraphData.executeAsync();
    }

    private void updateUI(final String profileImagePath, final String firstName, final String lastName) {
        // onPreExecute opens the dialog on the UI thread. doInBackground builds the preview
        // request first, then downloads and uploads the picture, so an error in the download or
        // upload still leaves the preview request set. onPostExecute closes the dialog, fills in
        // both names and shows the preview.
        new AsyncTask<Void, Void, Void>() {

            ImageRequest request;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = UIUtils.createProgressDialog(LoginActivity.this, false);
            }
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(profileImagePath))
                            .setProgressiveRenderingEnabled(true)
                            .setAutoRotateEnabled(true)
                            .setResizeOptions(new ResizeOptions(256, 256))
                            .setLocalThumbnailPreviewsEnabled(true)
                            .build();
                    // The content of the URL is read directly as a stream.
                    InputStream in = (InputStream) new URL(profileImagePath).getContent();
                    // decodeStream returns null for data it cannot decode; compress then throws,
                    // the catch below handles it, and imageFile is not replaced.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , stream);
                    imageFile = new ParseFile("profile.jpg", stream.toByteArray());
                    // This upload has no callback, so nothing here waits for it or reports its
                    // result.
                    imageFile.saveInBackground();
                } catch (Exception e){
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                dismissDialog();
                et_FirstName.setText(firstName);
                et_LastName.setText(lastName);
                // Passing the old controller lets the view reuse it while switching to the new
                // request.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(img_Profile.getController()).build();
                img_Profile.setController(controller);
            }
        }.execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //Getting hash key
    private void getHasKey() {
        // For each signing certificate of the named package, logs the Base64 text of its SHA
        // digest; a missing package or algorithm is caught and nothing is logged.
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.btxtd.app", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", key);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
    }

    private void selectProfilePicture() {
        // Because && binds tighter than ||, the LOLLIPOP check applies only to the write-storage
        // test; a missing read-storage or camera permission triggers the request on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is the one onRequestPermissionsResult checks before opening the
            // picker.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        } else {
            ImagePicker.pickImage(this, getString(R.string.pick_photo));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /** Picture Picker */
        if (requestCode == 234 && resultCode == RESULT_OK) {
            Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
            if (bitmap != null){
                // The name gets the current milliseconds appended, for example
                // "profile_image_12345". The listener hands the saved image's URI to changeAvatar.
                Utils.saveBitmapLocally(LoginActivity.this, bitmap , "profile_" + "image_" + System.currentTimeMillis(),  false, new Utils.onImageSavedListener() {
                    @Override
                    public void onImageSaved(Uri uri, String loc) {
                        changeAvatar(uri);
                    }
                });
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // Checks results from last to first and stops at the first denial. For example,
            // [granted, denied, granted] returns at the middle entry. When all are granted, or the
            // array is empty, the picker opens.
            int len = grantResults.length;
            while (len > 0) {
                if (grantResults[len - 1] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Camera or read write permissions denied");
                    return;
                }
                len--;
            }
            Log.i(TAG, "Camera and read write permissions granted");
            ImagePicker.pickImage(this, getString(R.string.pick_photo));
        }
    }


    /**
     * Uploads the picked image as the profile picture and shows it.
     *
     * @param url the picked image
     */
    public void changeAvatar(final Uri url) {
        // The preview request is built from the same URI that is uploaded. onPostExecute shows the
        // preview while the upload may still be running. The dialog is closed in the Parse
        // callback, or when reading the picture fails, not in onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            ImageRequest request;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = UIUtils.createProgressDialog(LoginActivity.this, false);
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    request = ImageRequestBuilder.newBuilderWithSource(url)
                            .setProgressiveRenderingEnabled(true)
                            .setAutoRotateEnabled(true)
                            .setResizeOptions(new ResizeOptions(256, 256))
                            .setLocalThumbnailPreviewsEnabled(true)
                            .build();
                    // Reads the saved image back through the content resolver using the same URI
                    // the preview request uses.
                    InputStream in = getContentResolver().openInputStream(url);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , stream);
                    imageFile = new ParseFile("profile.jpg", stream.toByteArray());
                    // The callback closes the dialog on both success and failure.
                    imageFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.d(TAG, " image successfully upload");
                                dismissDialog();
                            } else {
                                Log.d(TAG, " image upload failure ");
                                dismissDialog();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e){
                    e.printStackTrace();
                    // Closes the dialog when reading, decoding or compressing fails, because the
                    // upload callback will not run then.
                    dismissDialog();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(img_Profile.getController()).build();
                img_Profile.setController(controller);
            }
        }.execute();
    }

    private void updateUserInfo(final String lastName, final String firstName) {
        // Assumes there is a current Parse user whose object is a PUser.
        PUser currentUser= (PUser) ParseUser.getCurrentUser();
        currentUser.setFirstName(firstName);
        currentUser.setLastName(lastName);
        // The nickname joins both names with a space; for example, "Ana" and "Lee" give "Ana Lee".
        currentUser.setNickname(firstName + " " + lastName);
        currentUser.setNotificationEnabled(true);
        currentUser.setAutoSavePhotos(true);
        // A picture is attached only if an upload has already set imageFile; otherwise the user's
        // image is left unchanged.
        if (imageFile != null) {
            currentUser.setImageFile(imageFile);
        }
        // Both branches re-enable the register button and open the conversations screen, so a
        // failed save still moves the user on and only logs an error.
        currentUser.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    tv_register.setEnabled(true);
                    Log.i(TAG, "Last name and First name updated!");
                    openConversationsScreen();
                } else {
                    tv_register.setEnabled(true);
                    Log.e(TAG, "Error updating name");

                    openConversationsScreen();
                }
            }
        });
    }

    public void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window of the tapped view.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void openConversationsScreen() {
        Intent intent =new Intent(this, GroupActivity.class);
        // Opens GroupActivity with CLEAR_TOP and NEW_TASK, then finish removes this screen, so
        // Back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void dismissDialog() {
        /** Dismiss the progress dialog if it is showing and the activity is not destroyed */
        if (!isDestroyed()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Indicates whether or not the object is displayed on the screen or not
     */
    private boolean isOnScreen() {
        return !isFinishing() && isResumed;
    }

    @Override
    public void onClick(View v) {
        // Only the terms view is registered with this listener; tapping it opens TermsActivity.
        if(v.getId() == R.id.tv_cgu1){
            Intent intent = new Intent(this, TermsActivity.class);
            startActivity(intent);
        }
    }
}
