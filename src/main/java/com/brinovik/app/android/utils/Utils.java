package com.brinovik.app.android.utils;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.brinovik.app.android.R;
import com.brinovik.app.android.utils.custom.WhatsappViewCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Screen analytics: the screen name is logged.
     */
    public static void trackScreen(Context app, String screenName) {
        Log.d(TAG, "Screen: " + screenName);
    }

    /**
     * The file the image picker's camera capture writes to.
     */
    public static File getTemporalFile(Context ctx) {
        return new File(ctx.getExternalCacheDir(), "tempImage");
    }

    /**
     * The camera picture, decoded with its EXIF orientation applied.
     */
    public static Bitmap getCorrectedImage(String filePath) {
        return rotateBitmap(BitmapFactory.decodeFile(filePath), getExifFromFile(filePath));
    }

    /**
     * Saves the bitmap as JPEG under fileName in the app's files folder, off the main thread, then
     * calls back on the main thread with the file Uri and path. Nothing is called back if saving
     * fails. The flag is not used.
     */
    public static void saveBitmapLocally(final Context ctx, final Bitmap bitmap, final String fileName, boolean flag,
                                         final onImageSavedListener listener) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                File file = new File(ctx.getFilesDir(), fileName + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    return file;
                } catch (IOException e) {
                    Log.e(TAG, "Image could not be saved: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                if (file != null && listener != null) {
                    listener.onImageSaved(Uri.fromFile(file), file.getAbsolutePath());
                }
            }
        }.execute();
    }

    /**
     * Rotates src by rotation degrees, then scales it to fit width x height, keeping its aspect.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int rotation, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        float scale = Math.min((float) width / rotated.getWidth(), (float) height / rotated.getHeight());
        return Bitmap.createScaledBitmap(rotated, Math.max(1, Math.round(rotated.getWidth() * scale)),
                Math.max(1, Math.round(rotated.getHeight() * scale)), true);
    }

    /**
     * The rotation in degrees: from the EXIF data of a file Uri, from MediaStore for others.
     */
    public static int getExifRotationFromFile(ContentResolver resolver, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            switch (getExifFromFile(uri.getPath())) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
        int rotation = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rotation = cursor.getInt(0);
            }
            cursor.close();
        }
        return rotation;
    }

    /**
     * The Parse password of a phone number: its SHA-256 in hex, the same for the same number.
     */
    public static String getPassword(String phoneNumber) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(phoneNumber.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The EXIF orientation tag of an image file, ORIENTATION_NORMAL when it cannot be read.
     */
    public static int getExifFromFile(String filePath) {
        try {
            return new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e(TAG, "Could not read EXIF: " + e.getMessage());
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Turns the bitmap upright according to its EXIF orientation tag.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The message field's text with *bold* and _italic_ styled; the markers stay, as they are sent.
     */
    public static CharSequence getMessageWithSpanable(String text) {
        return WhatsappViewCompat.applyFlags(text, true);
    }

    /**
     * Converts a UTC date string to the device's time zone, in the same pattern. The input is
     * returned as it is if it does not match the pattern.
     */
    public static String getDateFrom(String date, String pattern) {
        SimpleDateFormat utcFormat = new SimpleDateFormat(pattern);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date value = utcFormat.parse(date);
            SimpleDateFormat localFormat = new SimpleDateFormat(pattern);
            localFormat.setTimeZone(TimeZone.getDefault());
            return localFormat.format(value);
        } catch (ParseException e) {
            Log.e(TAG, "Unparseable date: " + date);
            return date;
        }
    }

    /**
     * Milliseconds elapsed from date to now (positive for past dates).
     */
    public static long getElapsedMillis(Date date) {
        return System.currentTimeMillis() - date.getTime();
    }

    /**
     * A message's created_at ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") as milliseconds, 0 when it does not parse.
     */
    public static long getMessageDate(String createdAt) {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return utcFormat.parse(createdAt).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Plays the new-room sound once.
     */
    public static void playSoundNewRoom(Context ctx) {
        MediaPlayer player = MediaPlayer.create(ctx, R.raw.chirp);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * List-row label: the time for today, "Yesterday", else the date.
     */
    public static CharSequence formatListMessageTimestamp(long epochMillis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(epochMillis);
        Calendar day = Calendar.getInstance();
        if (isSameDay(then, day)) {
            return new SimpleDateFormat("HH:mm").format(then.getTime());
        }
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(then, day)) {
            return "Yesterday";
        }
        return new SimpleDateFormat("dd/MM/yyyy").format(then.getTime());
    }

    /**
     * "date_hour": the day (header of the chat list) and the time, joined by "_".
     */
    public static String formatChatMessageTimestamp(long epochMillis) {
        Date date = new Date(epochMillis);
        return new SimpleDateFormat("dd MMM yyyy").format(date) + "_" + new SimpleDateFormat("HH:mm").format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Removes the underline from the links of the TextView's current text.
     */
    public static void stripUnderlines(TextView tv) {
        Spannable text = new SpannableString(tv.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
        }
        tv.setText(text);
    }

    /**
     * A title-less dialog with the given layout, already shown.
     */
    public static Dialog makeDialog(int layoutResId, Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId);
        dialog.show();
        return dialog;
    }

    private static class URLSpanNoUnderline extends URLSpan {
        URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public interface onImageSavedListener {
        void onImageSaved(Uri uri, String loc);
    }
}
