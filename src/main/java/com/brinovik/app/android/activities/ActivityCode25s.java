/*
 * Shows a newly created room's join code for a short countdown, then hands the room to the chat
 * screen. onCreate reads the optional room id and the CREATEROOM JSON extra, which Gson turns into
 * an AddGroup whose data fills the code label and starts a 27-second CountDownTimer that shrinks
 * the donut ring and chirps on later ticks. When the timer ends, the join label is tapped or back
 * is pressed, openChatActivity copies that data into a GroupDetail, creates or updates it in a
 * per-user database, starts StartChatActivity and finishes. Socket listeners are added in onCreate
 * and removed in onPause and onDestroy.
 */
package com.brinovik.app.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.AddGroup.AddGroup;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.views.DonutProgress;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityCode25s extends Activity {

    /**
     * Intent extra key for an existing room's id; when it is present the room is updated in the
     * database instead of created.
     */
    public static String EXTRA_ROOM_ID = "room_id";

    TextView tvCode;
    String groupcode;
    TextView tvJoinRoom;
    DonutProgress donutTimer;
    CountDownTimer timer;
    Timer taskTimer;

    ProgressDialog dialog;
    private SoundPool soundPool;
    private float volume;
    private static final String TAG = ActivityCode25s.class.getSimpleName();
    public Socket mSocket;
    private Emitter.Listener connected;
    /**
     * Fixed in onCreate from whether a room id came with the intent; openChatActivity uses it to
     * pick updateGroup over createGroup, even after setField overwrites roomID.
     */
    private boolean isUpdateCode;
    private boolean isResumed;
    /**
     * Set just before the countdown opens the chat, so the onPause that follows skips cancelling
     * the finished timer and resets the flag instead.
     */
    private boolean timerFinished;
    String roomID;

    private PUser user;
    private DatabaseHelper dataSource;
    private AddGroup response;
    /**
     * Milliseconds left at the latest tick, handed to the chat screen when the user joins early.
     */
    long timeLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        Utils.trackScreen(ByTextoApplication.getAppInstance(),
                getString(R.string.ActivityCode25s));

        user = (PUser) ParseUser.getCurrentUser();

        tvCode = findViewById(R.id.tv_code_big);
        tvJoinRoom = findViewById(R.id.tv_join_chat);
        donutTimer = findViewById(R.id.ic_25s_timer);

        // The room id extra is optional; without it roomID stays null until setField fills it from
        // the parsed room.
        if (getIntent() != null && getIntent().getExtras() != null) {
            roomID = getIntent().getExtras().getString(EXTRA_ROOM_ID);
        }

        if (roomID != null) {
            isUpdateCode = true;
        }else {
            isUpdateCode = false;
        }

        // Pressing join opens the chat room right away
        // instead of waiting for it to open automatically once the count down finishes
        tvJoinRoom.setEnabled(false);
        tvJoinRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roomID != null && groupcode != null) {
                    ByTextoApplication.appInstance.clearRoomCode25s(roomID,user.getObjectId());
                }
                openChatActivity(true,true);
            }
        });

        // Each signed-in user gets a separate database file named from their Parse object id, so
        // group rows don't mix between accounts.
        String databseName = "Brinovik_" + user.getObjectId().toString() + ".db";
        dataSource = new DatabaseHelper(this, databseName);

        AudioManager audioManager = (AudioManager) getSystemService(ActivityCode25s.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // SoundPool.Builder exists from Lollipop on, older devices use the constructor; either way
        // at most one stream plays at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            SoundPool.Builder new_builder = new SoundPool.Builder();
            new_builder.setMaxStreams(1);
            soundPool = new_builder.build();
        }
        else{
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // Invoke Socket and establish the connection.
        invokeSocket();

        showCreatedRoom();
    }

    //Invoke Socket and the Listner
    private void invokeSocket() {
        // The socket is shared through the application object, so listeners added here are taken
        // off again in onPause and onDestroy.
        mSocket = ByTextoApplication.getAppInstance().getSocket();
        mSocket.connect();
        mSocket.on("connected", connected = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject jsonObject = (JSONObject) args[0];
                Log.e("Connection to Server", "Json :" + jsonObject.toString());
            }
        });

        mSocket.on("deletecode", deleteCode);
    }

    //Read the created room from the intent and clear its code
    private void showCreatedRoom() {
        if (roomID != null) {
            tvJoinRoom.setEnabled(true);
        }

        // Requires the intent to carry the CREATEROOM JSON; its data object supplies every value
        // this screen shows and stores.
        String createdRoomJson = getIntent().getExtras().getString("CREATEROOM");
        Gson gson = new Gson();
        AddGroup createdRoom = gson.fromJson(createdRoomJson, AddGroup.class);
        setField(createdRoom);

        // Runs after setField, so roomID here is the group id from the parsed room even if none
        // came with the intent.
        ByTextoApplication.appInstance.clearRoomCode25s(roomID,user.getObjectId());
    }

    //Set all Value in global object Response.
    private void setField(AddGroup response) {
        this.response = response;
        // Overwrites any room id from the intent with the parsed group id; the countdown and
        // openChatActivity both read these fields.
        roomID = this.response.getData().getGroupId();
        groupcode = this.response.getData().getCode();
        startCodeCountDown();
    }

    //Change the UI accordingly once the data received
    private void startCodeCountDown(){
        // The views and the CountDownTimer are set up on the main thread, so the timer's callbacks
        // arrive there too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCode.setText(response.getData().getCode());
                tvJoinRoom.setEnabled(true);

                timer = new CountDownTimer(27000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Whole seconds elapsed, subtracted from 25 for the ring: at 27000 ms left
                        // it shows 25 with no chirp, at 20000 ms left 7 seconds have passed and it
                        // shows 18, and at 2000 ms left it shows 0.
                        long finishedSeconds = (27000 - millisUntilFinished) / 1000;
                        donutTimer.setProgress(25 - (int) finishedSeconds);
                        timeLeft = millisUntilFinished;
                        if (finishedSeconds > 0){
                            // Each later tick loads the chirp again and replaces the load
                            // listener, which plays the sample at the captured volume once that
                            // load completes.
                            ActivityCode25s.this.soundPool.load(ActivityCode25s.this, R.raw.chirp, 1);
                            ActivityCode25s.this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    int streamId = soundPool.play(sampleId, volume, volume, 1, 0, 1f);
                                    Log.d(TAG, "onTick: " + streamId);
                                }
                            });
                        }
                    }

                    public void onFinish() {
                        Log.d(TAG, "onFinish: code timer");
                        // The chat opens only once a room id is known; the flag is set first
                        // because finishing this screen triggers onPause.
                        if (roomID != null){
                            timerFinished = true;
                            openChatActivity(false,true);
                        }
                    }
                }.start();
            }
        });
    }



    /**
     * Asks the server over the socket to drop the room's code by sending group_id and user_id;
     * nothing is sent while disconnected, and a JSON error is only printed.
     */
    private void clearRoomCode() {
        JSONObject msg = new JSONObject();
        try {
            msg.accumulate("group_id", roomID);
            msg.accumulate("user_id", user.getObjectId());
            Log.e(TAG, "clearRoomCode: From Activity code 25s ");
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("deleteCode", msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void dismissDialog() {
        // Dismisses only while resumed and not finishing; onPause calls this before clearing
        // isResumed, so the check still passes there.
        if (isOnScreen() != false && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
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
        mSocket.off("deletecode", deleteCode);
        dismissDialog();

        // Cancelling a running countdown keeps onFinish from opening the chat after the user
        // leaves; a timer that already finished just has its flag reset.
        if (timer != null && !timerFinished){
            timer.cancel();
        }else {
            timerFinished = false;
        }

        if (ByTextoApplication.appInstance.taskTimer != null){
            ByTextoApplication.appInstance.taskTimer.cancel();
        }

        isResumed = false;
    }

    private boolean isOnScreen() {
        return !this.isFinishing() && isResumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The deletecode listener was already removed in onPause; once released, the sound pool
        // cannot play again.
        mSocket.off("connected", connected);
        soundPool.release();
    }


    private Emitter.Listener deleteCode = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Only logs the server's reply; reading error throws when the key is missing, which is
            // caught and printed.
            JSONObject jsonObject = (JSONObject) args[0];
            try {
                Log.e("DelteCode Server", "Json :" + jsonObject.toString());
                jsonObject.getInt("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    public void openChatActivity(boolean isUserJoinRoom,boolean isFirstTime) {

        GroupDetail groupDetail = new GroupDetail();
        // Every field comes from the parsed room's data, so setField must have run before any path
        // reaches here.
        groupDetail.setMemberCount(response.getData().getMemberCount());
        groupDetail.setUser_id(response.getData().getUserId());
        groupDetail.setGroupId(response.getData().getGroupId());
        groupDetail.setValid(response.getData().getValid());
        groupDetail.setCode(response.getData().getCode());
        groupDetail.setCodeDate(response.getData().getCodeDate());
        groupDetail.setCodeType(response.getData().getCodeType());
        groupDetail.setCreatedAt(response.getData().getCreatedAt());
        groupDetail.setCreator(response.getData().getCreator());
        groupDetail.setGroupImage(response.getData().getGroupImage());
        groupDetail.setLastMessage(response.getData().getLastMessage());
        groupDetail.setMessageType(response.getData().getMessageType());
        groupDetail.setMimeType(response.getData().getMimeType());
        groupDetail.setMsgDate(response.getData().getMsgDate());
        groupDetail.setRoomDescription(response.getData().getRoomDescription());
        groupDetail.setTitle(response.getData().getTitle());
        groupDetail.setUpdatedAt(response.getData().getUpdatedAt());

        groupDetail.setUnreadMsg("0");
        GroupActivity.isUpdateRoom = false;

        // Without a room id in the launching intent a new row is created; with one the existing
        // row is updated and StartChatActivity.isStartChatRoom is raised.
        if(!isUpdateCode) {
            dataSource.createGroup(groupDetail);
        }else{
            StartChatActivity.isStartChatRoom = true;
            dataSource.updateGroup(groupDetail);
        }

        Intent intent = new Intent(ActivityCode25s.this, StartChatActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a StartChatActivity already in the task, closing
        // screens above it, instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("room_id", roomID);
        intent.putExtra("GROUP_CODE", groupcode);
        intent.putExtra("SelectPos", "-1");
        intent.putExtra("GroupDetails",groupDetail);
        intent.putExtra("isFirstTime",isFirstTime);

        // Only an early join (tap or back) passes the remaining milliseconds; when the timer runs
        // out no value is sent.
        if (isUserJoinRoom) {
            intent.putExtra("short_code_availability",timeLeft);
        }
        startActivity(intent);
        // Finishing drops this screen from the back stack, so back from the chat doesn't return to
        // the code.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back acts like tapping join: super finishes this screen, the code is cleared when room
        // and code are known, and the chat opens with the remaining time.
        if (roomID != null && groupcode != null) {
            ByTextoApplication.appInstance.clearRoomCode25s(roomID,user.getObjectId());
        }
        openChatActivity(true,true);
    }
}
