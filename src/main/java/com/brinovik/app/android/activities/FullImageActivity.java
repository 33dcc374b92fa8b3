/*
 * Shows one chat image full screen from a copy already on the device, and lets the user save it
 * into the public Pictures gallery. onCreate takes the file name from the image extra and looks
 * for it first in the group's hidden folder, then in that folder's .Sent subfolder. setImageOnView
 * decodes the file it finds through Glide into the shared bitmap field. The download button works
 * only once that bitmap is set: a background task writes it as a timestamped JPEG, registers it
 * with MediaStore, then shows a toast and closes the screen. The isResumed flag, updated in
 * onResume and onPause, decides whether the progress dialog may be dismissed.
 */
package com.brinovik.app.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.senab.photoview.PhotoView;

public class FullImageActivity extends Activity implements View.OnTouchListener {

    /**
     * Intent extra holding the image location; only its last path segment is used, as the local
     * file name.
     */
    public static final String EXTRA_IMAGE_URL = "chat_image_url";
    /**
     * Intent extra holding the group id that names the hidden per-group folder searched in
     * onCreate.
     */
    public static final String GROUPID          = "groupid";
    private static final String TAG             = FullImageActivity.class.getSimpleName();
    PhotoView img_PictureFull;
    ProgressDialog dialog;
    private ProgressBar progressBar;
    private String fileName;
    private ImageView ivCancel;
    /**
     * True from onResume until onPause; read by isOnScreen.
     */
    private boolean isResumed;
    /**
     * Decoded image set by the Glide callback; it stays null until a local copy has loaded, and
     * the download button does nothing while it is null.
     */
    Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.FullImageActivity));
        StartChatActivity.isStartChatRoom = true;
        progressBar   = findViewById(R.id.progress);
        ivCancel      = findViewById(R.id.ivCancel);
        TextView tvDownload = findViewById (R.id.tv_download);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        img_PictureFull = findViewById(R.id.img_full_image);
        // The intent must carry extras or this throws. Only the name is kept: for example
        // ".../chat/a.jpg" gives "a.jpg".
        fileName       = new File(getIntent().getExtras().getString(EXTRA_IMAGE_URL)).getName();
        // Received copies are looked for first under Pictures/Brinovik/.<groupid>/<name>. For
        // example, groupid "g1" and name "a.jpg" give .../Pictures/Brinovik/.g1/a.jpg. The dot
        // prefix hides the group folder in file listings.
        String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+ "/Brinovik/." + getIntent().getExtras().getString(GROUPID) + "/" + fileName;
        File file = new File(fullPath);
        // When neither the received copy nor the sent copy exists, setImageOnView is never called
        // and nothing is shown.
        if (file.exists()) {
            setImageOnView(file);
        } else {
            // Fallback for images this device sent: the same file name under the group's .Sent
            // subfolder.
            String sentPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+ "/Brinovik/." + getIntent().getExtras().getString(GROUPID) + "/.Sent/" + fileName;
            File sentFile = new File(sentPath);
            if (sentFile.exists()) {
                setImageOnView(sentFile);
            }
        }

        tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) {
                    new AsyncTask<Void, Void, Void>() {

                        // Set in doInBackground and read in onPostExecute. It stays false when the
                        // folder is not writable or the write fails, which selects the failure
                        // toast.
                        boolean success = false;
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                            // Milliseconds since the epoch serve as both the file name and the
                            // media title (for example 12345 gives "12345.jpg"), so repeated saves
                            // of one image produce separate files.
                            String timeStamp = String.valueOf(System.currentTimeMillis());
                            File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            File PhotoFile = null;

                            // If the public Pictures folder is not writable, nothing is written
                            // and no media entry is added.
                            if (f.canWrite()) {
                                f = new File (f.getAbsolutePath() + "/Brinovik");
                                // The mkdirs result is ignored; if the folder cannot be made,
                                // createNewFile throws and the IOException branch reports failure.
                                f.mkdirs();
                                PhotoFile = new File(f, timeStamp +".jpg");
                                try {
                                    PhotoFile.createNewFile ();
                                    FileOutputStream out = new FileOutputStream (PhotoFile);
                                    try {
                                        ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegBytes);
                                        out.write(jpegBytes.toByteArray());
                                        out.flush();
                                    } finally {
                                        out.close();
                                    }
                                    success = true;

                                } catch (IOException e) {
                                    Log.e(TAG, "Failed to save photo transformation " + timeStamp);
                                    success = false;
                                    e.printStackTrace();
                                    // Returning here skips the MediaStore insert; onPostExecute
                                    // still runs and shows the failure toast.
                                    return null;
                                }
                                ContentValues values = new ContentValues ();
                                values.put (MediaStore.Images.Media.TITLE, timeStamp);
                                values.put (MediaStore.Images.Media.DESCRIPTION, "");
                                values.put (MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis ());
                                // The bucket id is the hashCode of the lower-cased folder path and
                                // the bucket name is the lower-cased folder name, so every image
                                // saved here gets the same bucket values.
                                values.put (MediaStore.Images.ImageColumns.BUCKET_ID, f.toString().toLowerCase(Locale.US).hashCode());
                                values.put (MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getName().toLowerCase(Locale.US));
                                // The raw "_data" column holds the absolute path, tying the media
                                // row to the file just written.
                                values.put ("_data", PhotoFile.getAbsolutePath());
                                getContentResolver().insert (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            progressBar.setVisibility(View.GONE);
                            String message = success ? "Image saved" : "Image could not be saved";
                            Toast.makeText(FullImageActivity.this, message, Toast.LENGTH_LONG).show();
                            // The screen closes after either outcome.
                            onBackPressed();
                        }
                    }.execute();
                }
            }
        });
    }


    /**
     * Loads the file as a Bitmap through Glide, bound to this activity's lifecycle. The callback
     * hides the progress bar, keeps the bitmap for the download button and shows it in the
     * PhotoView.
     */
    public void setImageOnView(File imageFile) {
        Uri imageUri = Uri.fromFile(imageFile);
        Glide.with(this)
                .asBitmap()
                .load(imageUri)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        progressBar.setVisibility(View.GONE);
                        bitmap = resource;
                        img_PictureFull.setImageBitmap(bitmap);
                    }
                });
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false means this listener never consumes a touch.
        return false;
    }

    private void dismissDialog() {
        /** Dismiss the progress dialog if it is showing and the activity is on screen */
        if (isOnScreen()) {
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
        // The dialog is dismissed before isResumed is cleared, because isOnScreen needs the flag
        // still true; in the other order the dismiss would never run.
        dismissDialog();
        isResumed = false;
    }

    /**
     * Indicates whether or not the object is displayed on the screen or not
     */
    private boolean isOnScreen() {
        // True only between onResume and onPause, and only while the activity is not finishing.
        return !isFinishing() && isResumed;
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes the activity; the cancel icon and the end of a save both go through
        // here.
        finish();
    }
}
