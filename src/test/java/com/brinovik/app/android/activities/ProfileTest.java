/*
 * Robolectric tests reach the profile screen the way the app does, going from the launcher through
 * the rooms list's left button for a freshly signed-up Ada. Edits made there are checked against
 * the user as the Parse server stores it, re-fetched each time. Number changes run through the
 * phone verification activity, whose result is handed back to the profile screen. The resulting
 * dialog's message is read to see whether the change was accepted. One helper waits for queued
 * AsyncTasks by queueing an empty one behind them.
 */
package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.R;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.utils.Utils;
import com.firebase.ui.auth.PhoneVerificationActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** The profile screen, opened from the rooms list's profile button. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PUser user;
    private Activity profile;

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void profileFromRoomsList() throws Exception {
        // Runs before any screen is built, for the screens that need it.
        Backend.bindSinchService();
        // Android grants the manifest's normal permissions at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Clears any Parse or Firebase session left by an earlier test before Ada signs up.
        ParseUser.logOut();
        FirebaseAuth.getInstance().signOut();
        user = Backend.signUp(Backend.newPhone(), "Ada", "Lovelace");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // The splash starts the rooms screen, whose left action-bar icon starts the profile. Each
        // activity is built from the intent the previous one started.
        Activity rooms = started(GroupActivity.class);
        rooms.findViewById(R.id.lay_action_bar).findViewById(R.id.ic_left).performClick();
        profile = started(ProfileActivity.class);
    }

    private Activity started(Class<? extends Activity> expected) throws Exception {
        return Robolectric.buildActivity(expected, Backend.next(expected)).setup().get();
    }

    private PUser saved() throws Exception {
        // Queries the server by object id rather than reading the local user, so assertions see
        // what was saved.
        return (PUser) ParseUser.getQuery().get(user.getObjectId());
    }

    /** Change of number through the verification screen; returns the message shown. */
    private String changeNumber(String phone) throws Exception {
        // The previous dialog is kept so the wait can spot the new one by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        profile.findViewById(R.id.tv_change_number).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        Activity verification = Robolectric.buildActivity(PhoneVerificationActivity.class, request).setup().get();
        ((EditText) verification.findViewById(android.R.id.edit)).setText(phone);
        verification.findViewById(android.R.id.button1).performClick();
        // Hands the verification activity's result code and data to the profile screen, as its
        // onActivityResult would get them.
        shadowOf(profile).receiveResult(request, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the AsyncTasks started so far and their results on the main thread. */
    private static void afterBackgroundTasks() throws Exception {
        // With AsyncTask's default serial executor, this empty task runs behind those already
        // queued with execute(). Its onPostExecute is posted after theirs, so once done is set,
        // the earlier tasks have delivered their results.
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                done.set(true);
            }
        }.execute();
        Backend.waitFor(done::get);
    }

    @Test
    public void profileIsEditedAndSaved() throws Exception {
        // The screen shows the app's version name.
        assertEquals("1.0.1", ((TextView) profile.findViewById(R.id.tv_app_version)).getText().toString());

        profile.findViewById(R.id.switch_notif).performClick();
        profile.findViewById(R.id.switch_auto_save).performClick();
        // Both switches are turned off, and the server must store both as false.
        Backend.waitFor(() -> !saved().getNotificationEnbled() && !saved().getAutoSavePhotos());
        // The default of true means a missing key would fail. The auto-save switch must write
        // false locally too.
        assertFalse(app.getSharedPreferences("ByTexto_Preferences", Context.MODE_PRIVATE).getBoolean("autodownload_media_files", true));

        profile.findViewById(R.id.tv_cgu).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // While activities are checked, no installed app answers the store intent. The tap then
        // ends in RateActivity, and checking is turned back off.
        shadowOf(app).checkActivities(true); // no store app here
        profile.findViewById(R.id.tv_app).performClick();
        shadowOf(app).checkActivities(false);
        assertEquals(RateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        String phone = Backend.newPhone();
        // An unused number is accepted with the saved message and then stored on the server.
        assertEquals(profile.getString(R.string.number_saved), changeNumber(phone));
        Backend.waitFor(() -> phone.equals(saved().getPhoneNumber()));

        File picture = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Makes a 300×300 image of one colour, so any sampled pixel should match the colour.
            Bitmap picked = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            picked.eraseColor(Color.rgb(200, 40, 60));
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Permissions are granted before the tap, so the screen goes straight to picking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.img_profile).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Processing of the picked image runs in AsyncTasks, so the test waits for them before
        // saving.
        afterBackgroundTasks();

        ((EditText) profile.findViewById(R.id.et_username)).setText("Countess Ada");
        profile.findViewById(R.id.lay_action_bar).findViewById(R.id.ic_right).performClick();
        Backend.waitFor(profile::isFinishing);
        assertEquals(profile.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        PUser saved = saved();
        assertEquals("Countess Ada", saved.getNickname());
        byte[] jpeg = saved.getImageFile().getData();
        // Pixel (128,128) exists as long as the stored picture stays at least 129 px per side. The
        // sum of differences under 15 allows for JPEG rounding: for example, 198, 42, 61 gives
        // 2+2+1=5.
        int colour = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(128, 128);
        assertTrue(Integer.toHexString(colour), Math.abs(Color.red(colour) - 200) + Math.abs(Color.green(colour) - 40)
                + Math.abs(Color.blue(colour) - 60) < 15);
    }

    @Test
    public void emptyNicknameAndUsedNumberAreRefused() throws Exception {
        ((EditText) profile.findViewById(R.id.et_username)).setText("");
        profile.findViewById(R.id.lay_action_bar).findViewById(R.id.ic_right).performClick();
        // An empty nickname is refused with a toast, and the screen stays open.
        assertEquals(profile.getString(R.string.err_username), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        String other = Backend.newPhone();
        Backend.signUp(other, "Bob", "Other");
        // Signing Bob up leaves another session in place, so Ada is logged back in with her
        // derived password before changing number.
        ParseUser.logIn(user.getUsername(), Utils.getPassword(user.getUsername()));
        // Bob's number is already used, so the change is refused. Ada's nickname and her original
        // number, which is also her username, stay stored.
        assertEquals(profile.getString(R.string.number_used), changeNumber(other));
        assertEquals("Ada Lovelace", saved().getNickname());
        assertEquals(user.getUsername(), saved().getPhoneNumber());
    }

    @Test
    public void logOutClearsUserAndReturnsToWelcome() throws Exception {
        File database = Backend.database(user);
        assertTrue(database.exists());
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Brinovik");
        pictures.mkdirs();
        new FileOutputStream(new File(pictures, "photo.jpg")).close();

        // Logging out needs the dialog confirmed. The splash then starts and hands on to the
        // welcome screen.
        profile.findViewById(R.id.ic_log_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(SplashActivity.class);
        assertNull(ParseUser.getCurrentUser());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logging out deletes both the user's local database file and the whole Brinovik pictures
        // folder.
        assertFalse(database.exists());
        assertFalse(pictures.exists());
        started(WelcomeActivity.class);
    }
}
