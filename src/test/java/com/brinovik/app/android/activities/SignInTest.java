/*
 * Signs in by phone from the launcher with no Parse or Firebase session, going through splash,
 * welcome and FirebaseUI's PhoneVerificationActivity. verify drives those screens and hands the
 * verification's result back to the welcome screen. Each test then checks which screen the app
 * starts: LoginActivity for a number new to the backend, GroupActivity for a known number, and
 * none when verification is cancelled.
 */
package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.R;
import com.brinovik.app.android.models.PUser;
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

import java.time.Duration;

/** Sign in by phone from the launcher with nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    @Before
    public void signedOut() {
        Backend.bindSinchService();
        // Both sessions are cleared, so the launcher routes to the welcome screen.
        ParseUser.logOut();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Builds the screen the app has just started; Backend.next ties the started intent to the
     * expected class.
     */
    private Activity started(Class<? extends Activity> expected) throws Exception {
        return Robolectric.buildActivity(expected, Backend.next(expected)).setup().get();
    }

    /**
     * Launcher → welcome (tutorial page) → start → phone verification of the number (back when
     * null); returns the welcome screen once it has the verification's result.
     */
    private Activity verify(String phone) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Activity welcome = started(WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.vp_welcome);
        // The welcome pager has exactly one tutorial page, checked by count and by title.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(welcome.getString(R.string.live_broadcast_and_instant),
                ((TextView) pager.findViewById(R.id.tv_item_title)).getText().toString());

        welcome.findViewById(R.id.tv_start).performClick();
        Intent request = Backend.next(PhoneVerificationActivity.class);
        Activity verification = Robolectric.buildActivity(PhoneVerificationActivity.class, request).setup().get();
        // A null phone presses back and cancels verification; otherwise the number is typed and
        // confirmed.
        if (phone == null) {
            verification.onBackPressed();
        } else {
            ((EditText) verification.findViewById(android.R.id.edit)).setText(phone);
            verification.findViewById(android.R.id.button1).performClick();
        }
        // The verification screen's result code and data go back to the welcome screen against its
        // original request, as its activity result.
        shadowOf(welcome).receiveResult(request, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
        return welcome;
    }

    @Test
    public void newNumberSignsUpAndRegisters() throws Exception {
        String phone = Backend.newPhone();
        verify(phone);
        started(LoginActivity.class);
        // A new number signs up with the phone as both username and phone number, then goes to
        // register.
        PUser user = (PUser) ParseUser.getCurrentUser();
        assertEquals(phone, user.getUsername());
        assertEquals(phone, user.getPhoneNumber());
    }

    @Test
    public void knownNumberLogsInToRooms() throws Exception {
        String phone = Backend.newPhone();
        String id = Backend.signUp(phone, "Ada", "Lovelace").getObjectId();
        // After logout only the backend record remains, so verify must find the existing user and
        // sign in as that id.
        ParseUser.logOut();
        verify(phone);
        started(GroupActivity.class);
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void cancelledVerificationStaysOnWelcome() throws Exception {
        Activity welcome = verify(null);
        // Idling for a second lets any delayed start run before the test checks that no screen
        // started and no user is signed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(welcome.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }
}
