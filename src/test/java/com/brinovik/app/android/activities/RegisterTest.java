/*
 * Drives the register screen for a user who has signed up without names, starting each test from
 * the launcher so that the splash screen routes there. The setup starts the shared backend once
 * per class. Before each test it signs out of both Parse and Firebase, signs up a fresh phone
 * number with no names, and keeps the LoginActivity controller and instance that every test clicks
 * through. Robolectric does not run started activities by itself, so each next screen is built
 * from the intent Backend.next returns for its class. pickPicture feeds a generated image through
 * the chooser and returns the dialog that the upload's progress dialog is later told apart from.
 */
package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.R;
import com.brinovik.app.android.models.PUser;
import com.facebook.FacebookActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Registration of a fresh user, reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Robolectric's application for the current test; granted permissions and started intents are
     * read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PUser user;
    private Activity login;
    private ActivityController<LoginActivity> screen;

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void freshUserAtRegister() throws Exception {
        Backend.bindSinchService();
        // Android grants the manifest's normal permissions at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Both sessions are cleared first, so the splash routing depends only on the user signed
        // up next; a session left over from another test could send it elsewhere.
        ParseUser.logOut();
        FirebaseAuth.getInstance().signOut();
        // The null first and last names leave the user unregistered, which is what makes the
        // launcher route to LoginActivity.
        user = Backend.signUp(Backend.newPhone(), null, null);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The splash activity is set up only so that it starts the next screen; its instance is
        // not kept.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        screen = Robolectric.buildActivity(LoginActivity.class, Backend.next(LoginActivity.class)).setup();
        login = screen.get();
    }

    /**
     * Builds the screen the app has just started and runs it up to resumed; Backend.next is what
     * ties the started intent to the expected class.
     */
    private Activity started(Class<? extends Activity> expected) throws Exception {
        return Robolectric.buildActivity(expected, Backend.next(expected)).setup().get();
    }

    /**
     * Reads the user back from the Parse server by object id, so the assertions see what was saved
     * there rather than the local object.
     */
    private PUser saved() throws Exception {
        return (PUser) ParseUser.getQuery().get(user.getObjectId());
    }

    /** Picks a picture in the chooser; returns the dialog that was latest before the upload's. */
    private Dialog pickPicture() throws Exception {
        // Writes a 300 by 300 PNG at quality 100 into the cache dir; its file Uri is what the
        // chooser result carries.
        File picture = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granted before the click, because the very next step expects the chooser intent to have
        // been started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        login.findViewById(R.id.ic_edit_profile).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Captured before the result is delivered, so callers can recognise the upload's progress
        // dialog by identity rather than mistaking an earlier dialog for it.
        Dialog before = ShadowDialog.getLatestDialog();
        // Answers the chooser request as if this file had been picked, which is what starts the
        // picture upload.
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return before;
    }

    @Test
    public void namesAndPictureAreSavedThenRooms() throws Exception {
        Dialog before = pickPicture();
        ((EditText) login.findViewById(R.id.et_first_name)).setText("Grace");
        ((EditText) login.findViewById(R.id.et_last_name)).setText("Hopper");
        // the upload's progress dialog closes when the picture is on the server
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        // Register is clicked only after the upload's dialog has closed, so the saved user can
        // already hold the image file.
        login.findViewById(R.id.tv_register).performClick();
        // Registration has succeeded only if the app moves on to GroupActivity.
        started(GroupActivity.class);

        PUser saved = saved();
        assertEquals("Grace", saved.getFirstName());
        assertEquals("Hopper", saved.getLastName());
        // The nickname is the first and last name joined by one space, built from the two names
        // typed above.
        assertEquals("Grace Hopper", saved.getNickname());
        // A fresh registration is expected to switch on notifications and photo auto-save.
        assertTrue(saved.getNotificationEnbled());
        assertTrue(saved.getAutoSavePhotos());
        assertNotNull(saved.getImageFile());
        // A non-empty byte array shows that the picture's content reached the server, not only a
        // file reference.
        assertTrue(saved.getImageFile().getData().length > 0);
    }

    @Test
    public void facebookFillsNames() throws Exception {
        // The Facebook button starts FacebookActivity; the test runs that screen itself and hands
        // its result back to LoginActivity.
        login.findViewById(R.id.tv_facebook_login).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
        ((EditText) facebook.findViewById(android.R.id.text1)).setText("Alan");
        ((EditText) facebook.findViewById(android.R.id.text2)).setText("Turing");
        facebook.findViewById(android.R.id.button1).performClick();
        // Passing the original request intent with the Facebook screen's result code and data is
        // how LoginActivity receives its activity result.
        shadowOf(login).receiveResult(intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        EditText first = login.findViewById(R.id.et_first_name);
        // The names arrive asynchronously after the result, so the first-name field is polled
        // until it is non-empty.
        Backend.waitFor(() -> first.getText().length() > 0);
        assertEquals("Alan", first.getText().toString());
        assertEquals("Turing", ((EditText) login.findViewById(R.id.et_last_name)).getText().toString());
    }

    @Test
    public void emptyFieldSavesNothingAndTermsOpen() throws Exception {
        ((EditText) login.findViewById(R.id.et_first_name)).setText("Grace");
        // Only the first name is filled, so registering must stop with the all-fields toast.
        login.findViewById(R.id.tv_register).performClick();
        assertEquals(login.getString(R.string.all_fields), ShadowToast.getTextOfLatestToast());
        // Running the main looper for a second lets any posted save run before the server copy is
        // checked to still have no first name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(saved().getFirstName());
        login.findViewById(R.id.tv_cgu1).performClick();
        // The terms link starts TermsActivity; only the component's class name is compared.
        assertEquals(TermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pictureDialogClosesWhileTheScreenIsLeft() throws Exception {
        Dialog before = pickPicture();
        // The screen is paused while the upload runs, and the upload's dialog must still close; it
        // is compared by identity with the dialog captured before.
        screen.pause();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nextActionOnLastNameSubmitsNothing() throws Exception {
        ((EditText) login.findViewById(R.id.et_last_name)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Next on the last-name field is not a submit, so the screen stays open.
        assertFalse(login.isFinishing());
    }
}
