// Stand-in for EasyImage (pl.aprilapps.easyphotopicker, not served by any registry): starts the
// camera, gallery and document intents, and turns their results into files in the app cache.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EasyImage {

    public enum ImageSource {
        GALLERY, DOCUMENTS, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    private static final int REQ_CAMERA = 0x3A01;
    private static final int REQ_GALLERY = 0x3A02;
    private static final int REQ_DOCUMENTS = 0x3A03;

    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_FOLDER = "folder_name";
    private static final String KEY_COPY_TAKEN = "copy_taken";
    private static final String KEY_COPY_PICKED = "copy_picked";
    private static final String KEY_MULTIPLE = "allow_multiple";
    private static final String KEY_PHOTO = "camera_photo";
    private static final String KEY_TYPE = "type";

    public static class Configuration {
        private final SharedPreferences prefs;

        private Configuration(Context context) {
            prefs = prefs(context);
        }

        public Configuration setImagesFolderName(String folderName) {
            prefs.edit().putString(KEY_FOLDER, folderName).apply();
            return this;
        }

        public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copy) {
            prefs.edit().putBoolean(KEY_COPY_TAKEN, copy).apply();
            return this;
        }

        public Configuration setCopyPickedImagesToPublicGalleryAppFolder(boolean copy) {
            prefs.edit().putBoolean(KEY_COPY_PICKED, copy).apply();
            return this;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            prefs.edit().putBoolean(KEY_MULTIPLE, allow).apply();
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    public static void clearConfiguration(Context context) {
        prefs(context).edit().remove(KEY_FOLDER).remove(KEY_COPY_TAKEN).remove(KEY_COPY_PICKED)
                .remove(KEY_MULTIPLE).apply();
    }

    /**
     * The camera writes into an empty file made here; it is kept until a photo is handed over, so
     * a cancelled capture leaves it for the caller to delete.
     */
    public static void openCamera(Activity activity, int type) {
        try {
            File photo = File.createTempFile("photo_", ".jpg", tempDir(activity));
            prefs(activity).edit().putString(KEY_PHOTO, photo.getAbsolutePath()).putInt(KEY_TYPE, type).apply();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, EasyImageFileProvider.uriFor(activity, photo));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQ_CAMERA);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void openGallery(Activity activity, int type) {
        prefs(activity).edit().putInt(KEY_TYPE, type).apply();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prefs(activity).getBoolean(KEY_MULTIPLE, false));
        activity.startActivityForResult(intent, REQ_GALLERY);
    }

    public static void openDocuments(Activity activity, int type) {
        prefs(activity).edit().putInt(KEY_TYPE, type).apply();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQ_DOCUMENTS);
    }

    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_PHOTO, null);
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return new File(path);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        ImageSource source;
        if (requestCode == REQ_CAMERA) {
            source = ImageSource.CAMERA;
        } else if (requestCode == REQ_GALLERY) {
            source = ImageSource.GALLERY;
        } else if (requestCode == REQ_DOCUMENTS) {
            source = ImageSource.DOCUMENTS;
        } else {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        List<File> files = new ArrayList<>();
        try {
            if (source == ImageSource.CAMERA) {
                File photo = lastlyTakenButCanceledPhoto(activity);
                if (photo == null || photo.length() == 0) {
                    throw new IOException("The camera returned no photo");
                }
                prefs.edit().remove(KEY_PHOTO).apply();
                files.add(photo);
            } else {
                List<Uri> uris = new ArrayList<>();
                ClipData clip = data == null ? null : data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data != null && data.getData() != null) {
                    uris.add(data.getData());
                }
                if (uris.isEmpty()) {
                    throw new IOException("Nothing was picked");
                }
                for (Uri uri : uris) {
                    files.add(copyToFile(activity, uri));
                }
            }
            boolean copyToGallery = source == ImageSource.CAMERA
                    ? prefs.getBoolean(KEY_COPY_TAKEN, false) : prefs.getBoolean(KEY_COPY_PICKED, false);
            if (copyToGallery) {
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        prefs.getString(KEY_FOLDER, "EasyImage"));
                folder.mkdirs();
                for (File file : files) {
                    copy(activity, Uri.fromFile(file), new File(folder, file.getName()));
                }
            }
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
            return;
        }
        callbacks.onImagesPicked(files, source, type);
    }

    static File tempDir(Context context) {
        File dir = new File(context.getCacheDir(), "EasyImage");
        dir.mkdirs();
        return dir;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The copy keeps the picked item's name, so its extension tells the file type. */
    private static File copyToFile(Context context, Uri uri) throws IOException {
        String name = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null) {
            name = uri.getLastPathSegment() == null ? "picked" : uri.getLastPathSegment();
        }
        if (!name.contains(".")) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (extension != null) {
                name = name + "." + extension;
            }
        }
        File dir = new File(tempDir(context), String.valueOf(System.nanoTime()));
        dir.mkdirs();
        File file = new File(dir, name);
        copy(context, uri, file);
        return file;
    }

    private static void copy(Context context, Uri from, File to) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(from);
        if (in == null) {
            throw new IOException("Cannot open " + from);
        }
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
