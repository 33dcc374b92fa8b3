package com.brinovik.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.sinch.SinchService;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

/** Test side of the host: the stub servers of stubs/server, signed-in users, and waiting as the looper runs. */
public final class Backend {

    private static boolean started;

    private Backend() {
    }

    /** Starts the chat backend and Parse server (stubs/server/start.sh) once per test run. */
    public static synchronized void start() throws Exception {
        if (!started) {
            Process p = new ProcessBuilder("bash", "stubs/server/start.sh").redirectErrorStream(true)
                    .redirectOutput(new File("target/backend-start.log")).start();
            assertTrue("stubs/server/start.sh failed, see target/backend-start.log", p.waitFor() == 0);
            started = true;
        }
    }

    /** A phone number no other test run has used. */
    public static String newPhone() {
        return "+3361" + String.valueOf(System.nanoTime()).substring(5, 12);
    }

    /**
     * Signs a phone number up on the Parse server as the sign-in screen does and makes it the app's
     * current user, verified by the phone sign-in host; names set when given.
     */
    public static PUser signUp(String phone, String firstName, String lastName) throws Exception {
        PUser user = new PUser();
        user.setUsername(phone);
        user.setPassword(Utils.getPassword(phone));
        user.setPhoneNumber(phone);
        if (firstName != null) {
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setNickname(firstName + " " + lastName);
            user.setNotificationEnabled(true);
            user.setAutoSavePhotos(true);
        }
        user.signUp();
        FirebaseAuth.getInstance().signInWithPhoneNumber(phone);
        return (PUser) ParseUser.getCurrentUser();
    }

    /** Lets the Android host bind the app's calling service, as the system would. */
    public static void bindSinchService() {
        SinchService service = Robolectric.setupService(SinchService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SinchService.class), service.onBind(null));
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The next screen the app starts, once it has started one: its intent, checked to open that screen. */
    public static Intent next(Class<?> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    public static File database(PUser user) {
        return RuntimeEnvironment.getApplication().getDatabasePath("Brinovik_" + user.getObjectId() + ".db");
    }

    /**
     * As on a phone, Pictures lies in the external storage that the app's file provider serves
     * (Robolectric keeps the two apart). The provider keeps its roots for the process, so the
     * roots of an earlier test's folders are dropped.
     */
    public static void picturesInExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Removes a user from the Parse server (master key of stubs/server/config.json), as an admin would. */
    public static void deleteParseUser(PUser user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.PARSE_SERVER_URL + "users/" + user.getObjectId()).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("X-Parse-Application-Id", Constants.PARSE_APP_ID);
        c.setRequestProperty("X-Parse-Master-Key", "brinovik-master-key");
        assertTrue(c.getResponseCode() == 200);
    }
}
