/*
 * Tests a voice call from one user's CallActivity to this device's user under Robolectric. The
 * stub servers are started once for the class. Before each test, both users sign up and this
 * device's calling service is bound with its client started for the callee. The caller then
 * presses the call button, and setup waits for "ringing". Each test opens the incoming call screen
 * from the next started activity and then answers, declines, or answers and receives a second
 * call. All waiting runs through Backend.waitFor, which runs the main looper until on-screen texts
 * reach the expected state.
 */
package com.brinovik.app.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.TextView;

import com.brinovik.app.android.Backend;
import com.brinovik.app.android.R;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.sinch.IncomingCallScreenActivity;
import com.brinovik.app.android.sinch.SinchService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** A voice call from the room's member list, rung on the callee's phone, answered or declined. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PUser caller;
    private PUser me;
    private CallActivity callerPhone;

    @BeforeClass
    public static void servers() throws Exception {
        Backend.start();
    }

    /** The caller's phone calls this device's user, whose calling client runs as the splash screen started it. */
    @Before
    public void callRinging() throws Exception {
        // Must come before bindService below so that Robolectric hands back the calling service's
        // binder.
        Backend.bindSinchService();
        caller = Backend.signUp(Backend.newPhone(), "Cal", "Ler");
        // Signed up last, so this user remains Parse's current user and is the one the device's
        // app acts as.
        me = Backend.signUp(Backend.newPhone(), "Bob", "Here");
        // Set from the connection callback, which a lambda-free anonymous class can only reach
        // through a final holder.
        final AtomicReference<SinchService.SinchServiceInterface> calling = new AtomicReference<>();
        app.bindService(new Intent(app, SinchService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                calling.set((SinchService.SinchServiceInterface) service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is delivered on the main looper, so it only arrives while waitFor runs
        // it.
        Backend.waitFor(() -> calling.get() != null);
        // Registers this device under the callee's object id, the id the caller's screen dials.
        calling.get().startClient(me.getObjectId());
        // The client has to be started before the call is placed, or the call has nowhere to ring.
        Backend.waitFor(() -> calling.get().isStarted());

        // As the room info screen of the caller's phone starts it for a member.
        callerPhone = Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class)
                .putExtra("callerId", caller.getObjectId()).putExtra("recipientId", me.getObjectId())).setup().get();
        // The first press places the call, after which the same button becomes "Hang Up".
        callerPhone.findViewById(R.id.button).performClick();
        Backend.waitFor(() -> "ringing".equals(text(callerPhone, R.id.callState)));
        assertEquals("Hang Up", text(callerPhone, R.id.button));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The incoming call screen the calling service opens on this phone. */
    private IncomingCallScreenActivity incoming() throws Exception {
        // Backend.next waits until the calling service starts a screen and asserts that it is the
        // incoming call screen.
        IncomingCallScreenActivity screen = Robolectric.buildActivity(IncomingCallScreenActivity.class,
                Backend.next(IncomingCallScreenActivity.class)).setup().get();
        // The screen shows the caller's object id as the remote user.
        Backend.waitFor(() -> caller.getObjectId().equals(text(screen, R.id.remoteUser)));
        return screen;
    }

    @Test
    public void callIsAnsweredConnectedAndHungUp() throws Exception {
        incoming().findViewById(R.id.answerButton).performClick();

        // Read immediately after the click with no wait, so answering must start the call screen
        // during the click itself.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), answer.getComponent().getClassName());
        CallActivity myPhone = Robolectric.buildActivity(CallActivity.class, answer).setup().get();
        Backend.waitFor(() -> "connected".equals(text(callerPhone, R.id.callState)) && "connected".equals(text(myPhone, R.id.callState)));

        // The caller's button now hangs up. Both phones return to "Call", and the caller's state
        // text is cleared.
        callerPhone.findViewById(R.id.button).performClick();
        Backend.waitFor(() -> "Call".equals(text(callerPhone, R.id.button)) && "Call".equals(text(myPhone, R.id.button)));
        assertEquals("", text(callerPhone, R.id.callState));
    }

    @Test
    public void declinedCallEndsOnTheCallersPhone() throws Exception {
        IncomingCallScreenActivity screen = incoming();
        screen.findViewById(R.id.declineButton).performClick();

        // Declining finishes the incoming screen at once, before the caller's phone hears of it.
        assertTrue(screen.isFinishing());
        Backend.waitFor(() -> "Call".equals(text(callerPhone, R.id.button)));
        assertEquals("", text(callerPhone, R.id.callState));
    }

    /** A second call while the user is on a call finds him busy; the call he is on stays his to hang up. */
    @Test
    public void secondCallDuringACallIsNotTaken() throws Exception {
        incoming().findViewById(R.id.answerButton).performClick();
        CallActivity myPhone = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Backend.waitFor(() -> "connected".equals(text(myPhone, R.id.callState)));

        // A fresh phone number serves as a third caller id distinct from both users.
        CallActivity thirdPhone = Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class)
                .putExtra("callerId", Backend.newPhone()).putExtra("recipientId", me.getObjectId())).setup().get();
        thirdPhone.findViewById(R.id.button).performClick();
        // The second call ends on its own phone without this user answering it.
        Backend.waitFor(() -> "Call".equals(text(thirdPhone, R.id.button)));

        // Hanging up here ends the caller's call too, which shows that the first call was still
        // active.
        myPhone.findViewById(R.id.button).performClick();
        Backend.waitFor(() -> "Call".equals(text(callerPhone, R.id.button)));
    }
}
