/*
 * Sets up the libraries once per process and holds state that the screens share: a static
 * instance, the single socket to the chat server, and the timer that clears a new room's short
 * code. onCreate registers the PUser subclass before initializing Parse, then sets up Fresco and
 * the default Calligraphy font. getSocket creates the socket on first use, and clearRoomCode25s
 * schedules a deleteCode message 25 seconds after it is called.
 */
package com.brinovik.app.android.application;

import android.app.Application;
import android.util.Log;

import com.brinovik.app.android.R;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.utils.Constants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.parse.Parse;
import com.parse.ParseObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import io.socket.client.IO;
import io.socket.client.Socket;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ByTextoApplication extends Application {

    private static final String TAG = ByTextoApplication.class.getSimpleName();
    /** Lifetime of a room's short code. */
    private static final long ROOM_CODE_25S = 25000;

    /**
     * Set in onCreate, before any activity is created, so getAppInstance is non-null in the
     * screens.
     */
    public static ByTextoApplication appInstance;
    /** Clears the short code of a room once its 25 seconds are over; cancelled by ActivityCode25s.onPause. */
    public Timer taskTimer;
    private Socket mSocket;

    public static ByTextoApplication getAppInstance() {
        return appInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;

        // Registered before Parse.initialize so ParseUser.getCurrentUser returns PUser instances,
        // which the screens cast to.
        ParseObject.registerSubclass(PUser.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Constants.PARSE_APP_ID)
                .server(Constants.PARSE_SERVER_URL)
                .enableLocalDataStore()
                .build());

        Fresco.initialize(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    /** The one socket to the chat backend that every screen shares. */
    public synchronized Socket getSocket() {
        // Synchronized, so two threads calling at once cannot create two sockets. A malformed
        // SERVER_URL surfaces as an unchecked RuntimeException on first use.
        if (mSocket == null) {
            try {
                mSocket = IO.socket(Constants.SERVER_URL);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return mSocket;
    }

    /** Deletes the short code of a freshly created room on the server when its 25 seconds are over. */
    public void clearRoomCode25s(final String groupId, final String userId) {
        // Only one timer is kept. A new call cancels the previous one with its pending task, so
        // only the latest room's code gets cleared.
        if (taskTimer != null) {
            taskTimer.cancel();
        }
        taskTimer = new Timer();
        taskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                JSONObject msg = new JSONObject();
                try {
                    msg.accumulate("group_id", groupId);
                    msg.accumulate("user_id", userId);
                    Log.e(TAG, "clearRoomCode25s: " + msg.toString());
                    // Runs on the timer's thread 25000 ms later. If the socket is disconnected
                    // then, nothing is sent and the code is not cleared from here.
                    if (getSocket().connected()) {
                        getSocket().emit("deleteCode", msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, ROOM_CODE_25S);
    }
}
