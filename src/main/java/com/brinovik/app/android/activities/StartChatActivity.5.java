package com.brinovik.app.android.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.db.DatabaseHelper;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.brinovik.app.android.services.NotificationUtils;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.DialogResponse;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.custom.MyClipboardManager;
import com.brinovik.app.android.utils.views.ItemClickSupport;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class StartChatActivity extends BaseActivity implements ItemClickSupport.OnItemLongClickListener, MessageChatAdapter.FileDownloadClickedListener, ConnectivityReceiver.OnNetworkAvailableListener {

    private static final String TAG = StartChatActivity.class.getSimpleName();
    private boolean isResumed = false;
    private PUser user;
    private Socket mSocket;
    private DatabaseHelper dataSource;

    private TextView tvRight;
    private RecyclerView recyclerViewChat;

    private EditText etMessage;
    private ImageView icShareCode;
    private ImageView ic_info;
    private LinearLayout layCode;
    private ImageView icDeleteCode;

    private ArrayList<MessageChat> listMessages = new ArrayList<>();
    private String groupID;
    private int selectedIndex = -1;
    private boolean isRightClicked=false;
    public static float density;
    private boolean isCodeDeleteShareLayVisisble = false;
    private boolean isSycChat;
    private Timer uiTimer;
    public static boolean isStartChatRoom = false;
    public static boolean isChatActivity = false;
    private RelativeLayout lay_OptionsBarContainer;

    //countdown timer
    private CountDownTimer timer;
    private Timer taskTimer;


    private Emitter.Listener latestUpdateddata = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            JSONObject data = (JSONObject) args[0];

            // A pending item click swallows exactly one update without rejoining, and the flag is
            // cleared so the next update rejoins.
            if (isItemclicked) {
                isItemclicked = false;

            } else {
                joinChat();
            }
        }
    };

    private Emitter.Listener joinChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];

            try {
                // True when the payload's error field is 0, and only then are group details
                // fetched again. A payload without that field throws and is only logged.
                boolean error = data.getInt("error") == 0;
                if (error) {
                    getGroupDetail();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener updateCode = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            try {
                // Same rule as the join handler: a group detail refresh follows only when error is
                // 0.
                boolean error = data.getInt("error") == 0;
                if (error) {
                    getGroupDetail();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    //Broadcast Reciever
    private BroadcastReceiver synLatestChatReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which equals RESULT_CANCELED, so only an explicit
            // RESULT_OK triggers the list refresh.
            if (intent.getIntExtra("resultCode", 0) == Activity.RESULT_OK) {
                new updateChatList().execute();
            }
        }
    };

    /**
     * Relies on selectedIndex having been set by a long click. The dialog callbacks read
     * listMessages again when tapped, so the list must not shift between the long click and the
     * choice.
     */
    private void handleDeleteMessage() {
        // Own messages offer deleting for self ("1") or for everyone ("2"). Other users' messages
        // only ever offer "1".
        if (listMessages.get(selectedIndex).getUserId().equals(ParseUser.getCurrentUser().getObjectId())) {
            UIUtils.openDeleteDialogEveryone(this, getString(R.string.app_name), getString(R.string.string_delete_item_msg), new DialogResponse() {
                @Override
                public void onDeleteSingle(String type) {
                    super.onDeleteSingle(type);
                    deleteChatMessage(listMessages.get(selectedIndex).getChatId(), "1");
                }

                @Override
                public void onDeleteEveryOne(String type) {
                    super.onDeleteEveryOne(type);
                    deleteChatMessage(listMessages.get(selectedIndex).getChatId(), "2");
                }
            });
        } else {
            //open delete dialog single
            UIUtils.openDeleteDialogSingle(this, getString(R.string.app_name), getString(R.string.string_delete_item_msg),
                    "2", new DialogResponse() {
                        @Override
                        public void onDeleteSingle(String type) {
                            super.onDeleteSingle(type);
                            deleteChatMessage(listMessages.get(selectedIndex).getChatId(), "1");
                        }
                    });
        }
    }


    private void copyTextFromView(String text) {
        MyClipboardManager clipboardManager = new MyClipboardManager();
        boolean isCopied = clipboardManager.copyToClipboard(this, text);
        if (isCopied) {
            Toast.makeText(this, getString(R.string.text_copy_to_clip), Toast.LENGTH_SHORT).show();
        }
    }



    public void scrolRecycleListData(boolean isAtBottom) {
        recyclerViewChat.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires only when the list's bottom edge moves up, for example when the keyboard
                // opens. The scroll is posted so it runs after the layout pass, and it is skipped
                // while isRightClicked is set.
                if (bottom < oldBottom) {
                    recyclerViewChat.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isRightClicked == false){
                                recyclerViewChat.smoothScrollToPosition(recyclerViewChat.getAdapter().getItemCount());
                            }

                        }
                    });
                }
            }
        });
    }


    /**
     * The permission request is asynchronous, so the picker is configured whatever the user
     * answers.
     */
    private void useEasyLib() {
        //Request Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Nammu.askForPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    new PermissionCallback() {
                        @Override
                        public void permissionGranted() {

                        }

                        @Override
                        public void permissionRefused() {
                            Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        // Taken and picked images stay in the app folder and are not copied to the public gallery.
        // Only one item can be picked.
        EasyImage.configuration(this)
                .setImagesFolderName("Brinovik")
                .setCopyTakenPhotosToPublicGalleryAppFolder(false)
                .setCopyPickedImagesToPublicGalleryAppFolder(false)
                .setAllowMultiplePickInGallery(false);
    }


    private void showCodeLayout() {
        layCode.setVisibility(View.VISIBLE);
        // The delete icon is shown only alongside the share icon, never by itself.
        if (icDeleteCode.getVisibility() == View.VISIBLE) {
            if (icShareCode.getVisibility() == View.INVISIBLE || icShareCode.getVisibility() == View.GONE) {
                icDeleteCode.setVisibility(View.INVISIBLE);

            }
        }

        // Animates the bar back to its resting position after a slide-out.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(layCode, "translationY", 0);
        anim1.start();
    }

    /**
     * Hides the bar at once with no animation. The share/delete flag toggles only when both icons
     * were showing.
     */
    private void hideCodeLayoutFast() {
        if (icShareCode.getVisibility() == View.VISIBLE && icDeleteCode.getVisibility() == View.VISIBLE) {
            icShareCode.setVisibility(View.INVISIBLE);
            icDeleteCode.setVisibility(View.INVISIBLE);
            isCodeDeleteShareLayVisisble = !isCodeDeleteShareLayVisisble;

        }
        layCode.setVisibility(View.GONE);
        tvRight.setEnabled(true);
    }

    private void hideCodeLayout(long delay) {

        // The right button stays disabled until the slide-out animation ends, so it cannot be
        // tapped again mid-animation.
        tvRight.setEnabled(false);
        // TimerTask runs on a background thread, so the animation is posted back to the UI thread.
        // closeKeyboard cancels this timer, which stops a hide that has not fired yet.
        uiTimer = new Timer();
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Slides the bar up by 60 dp converted to pixels. With a density of 2.0
                        // that is -120 px, over 1.5 s.
                        ObjectAnimator anim1 = ObjectAnimator.ofFloat(layCode, "translationY", -60 * density);
                        anim1.setDuration(1500);
                        anim1.setInterpolator(new AccelerateInterpolator(.3f));
                        anim1.start();
                        anim1.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (icShareCode.getVisibility() == View.VISIBLE && icDeleteCode.getVisibility() == View.VISIBLE) {
                                    icShareCode.setVisibility(View.INVISIBLE);
                                    icDeleteCode.setVisibility(View.INVISIBLE);
                                    isCodeDeleteShareLayVisisble = !isCodeDeleteShareLayVisisble;
                                }
                                layCode.setVisibility(View.GONE);
                                tvRight.setEnabled(true);
                                // Re-enables automatic scroll-to-bottom once the code bar has
                                // gone.
                                isRightClicked =false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                });
            }
        };
        uiTimer.schedule(doAsyncTask, delay);

    }


    private void invokeSocket() {
        mSocket = ByTextoApplication.getAppInstance().getSocket();
        // The message listener is attached before connect so the first events after connecting are
        // not missed. The socket is shared through the application instance.
        mSocket.on("chatsend_v2", sendMessage);
        mSocket.connect();
    }


    /**
     * This and the other emit helpers send only while the socket is connected. Otherwise the
     * request is dropped without queueing or retrying.
     */
    private void getGroupDetail() {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("group_id", groupID);
            sendData.accumulate("user_id", user.getObjectId());
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("groupDetails", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void deleteChatMessage(String id, String deleteType) {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("group_id", groupID);
            sendData.accumulate("user_id", user.getObjectId());
            sendData.accumulate("chat_id", id);
            sendData.accumulate("delete_type", deleteType);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("deleteChatV2", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void clearRoomCode() {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("group_id", groupID);
            sendData.accumulate("user_id", user.getObjectId());
            if (mSocket != null && mSocket.connected()) {
                Log.e("clearRoomCode ", "Json :" + sendData.toString());
                mSocket.emit("deleteCode", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void joinChat() {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("group_id", groupID);
            sendData.accumulate("user_id", user.getObjectId());
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("joinChat", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unreadMessage() {
        JSONObject sendData = new JSONObject();
        try {
            sendData.accumulate("user_id", user.getObjectId());
            sendData.accumulate("group_id", groupID);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("chatTack", sendData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        etMessage.clearFocus();
        // Cancelling here stops a scheduled hide of the code bar from running.
        if (uiTimer != null) {
            uiTimer.cancel();
        }

    }

    @Override
    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
        selectedIndex = position;
        lay_OptionsBarContainer.setVisibility(View.VISIBLE);
        if (listMessages.get(selectedIndex).getUserId().equals(ParseUser.getCurrentUser().getObjectId())) {
            ic_info.setVisibility(View.VISIBLE);
        } else {
            ic_info.setVisibility(View.GONE);

        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are detached while paused so socket events never reach an activity that is not
        // in front. invokeSocket re-adds only chatsend_v2 directly, and the remaining handlers are
        // expected back through enableSocketFile on resume.
        mSocket.off("removemember", removemember);
        mSocket.off("chatsend_v2", sendMessage);
        mSocket.off("setchangeReadCountV2", changeReadCount);
        mSocket.off("joinchat", joinChat);
        mSocket.off("groupdetails", groupDetails);
        mSocket.off("latestUpdateddata", latestUpdateddata);
        mSocket.off("deletechatV2", deleteChatMessage);
        mSocket.off("deletecode", deleteCode);
        mSocket.off("updatecode", updateCode);
        mSocket.off("newmember", newMember);
        mSocket.off("groupdelete", groupDelete);
        mSocket.off("exitroom", leftGroup);
        mSocket.off("setMyLastMsgV2", getGroupLastMessage);
        mSocket.off("removeMemberAdmin", removeMemberAdmin);
        mSocket.off("setIsAdmin");
        mSocket.off("connect");
        mSocket.off("disconnect");
        mSocket.off("reconnect");
        mSocket.off("adddevicetoken");
        mSocket.off("latestUpdateddata");
        mSocket.off("checkcode");
        mSocket.off("addgroup");
        mSocket.off("removemember");
        isResumed = false;

        // Marks the chat as stale so the next onResume runs startSynData once.
        isSycChat = true;
        dismissProgressDialog();
        if (timer != null) {
            timer.cancel();
        }
        if (taskTimer != null) {
            taskTimer.cancel();
        }


        // These three unregister calls pair with the registrations in onResume. Adding a receiver
        // there without removing it here would keep it receiving while paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(synLatestChatReciever);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customDownloading);
    }




    public void attachFile(View view) {
        showImagePickDialog();
    }

    private void showImagePickDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_image_layout, null);
        dialog.setContentView(view);
        dialog.show();
        view.findViewById(R.id.capture_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openCamera(StartChatActivity.this, 0);
                } else {
                    Nammu.askForPermission(StartChatActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            new PermissionCallback() {
                                @Override
                                public void permissionGranted() {
                                    EasyImage.openCamera(StartChatActivity.this, 0);
                                }

                                @Override
                                public void permissionRefused() {
                                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();

                                }
                            });
                }
            }
        });

        view.findViewById(R.id.select_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EasyImage.openGallery(StartChatActivity.this, 0);
            }
        });

        view.findViewById(R.id.select_drive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //Request permission
                if (ContextCompat.checkSelfPermission(StartChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openDocuments(StartChatActivity.this, 0);

                } else {
                    Nammu.askForPermission(StartChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            EasyImage.openDocuments(StartChatActivity.this, 0);

                        }

                        @Override
                        public void permissionRefused() {
                            Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "permissionRefused: Please Grant permisssion to access Storage");
                        }
                    });
                }


            }
        });

        view.findViewById(R.id.cancel_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the Nammu callbacks passed to askForPermission are invoked.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, StartChatActivity.this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }

            @Override
            public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source,
                                       int type) {
                // Tells onResume to reload the chat instead of clearing notifications, and to skip
                // the resync that onPause would otherwise request.
                isStartChatRoom = true;
                isChatActivity = true;
                isSycChat = false;
                // Only the first file is used. Multiple picking is turned off in the picker
                // configuration.
                if (checkExtension(imagesFiles.get(0).getAbsolutePath())) {
                    // Integer division gives whole KiB, so the limit is 8 * 1024 = 8192 KiB (8
                    // MiB). For example, 9,000,000 bytes is 8789 KiB and is rejected, while
                    // anything up to 8 MiB plus 1023 bytes still passes.
                    long file_size = imagesFiles.get(0).length() / 1024;
                    if (file_size > 8 * 1024) {
                        Toast.makeText(StartChatActivity.this, "File size Can't more 8mb", Toast.LENGTH_SHORT).show();
                    } else {
                        // Documents take the document flow, and camera or gallery images take the
                        // image flow. Any other source is silently ignored.
                        if (source.equals(EasyImage.ImageSource.DOCUMENTS)) {
                            uploadDocumentFile(imagesFiles.get(0));

                        } else if (source == EasyImage.ImageSource.CAMERA || source == EasyImage.ImageSource.GALLERY) {
                            uploadImageFile(imagesFiles.get(0));

                        }
                    }
                } else {
                    Toast.makeText(StartChatActivity.this, "Invalid File format.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // A cancelled camera capture can leave an empty photo file behind, so it is
                // deleted here.
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(StartChatActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }


    private void uploadImageFile(File file) {
        String filePath = file.getAbsolutePath();
        File itemSrcFile = new File(filePath);
        // The name is chat_send_<current millis>.<original extension>, for example
        // chat_send_123.jpg, so each send gets a distinct file name.
        String currentFileName = "chat_send_" + System.currentTimeMillis() + "." + Files.getFileExtension(filePath);
        if (itemSrcFile.exists()) {
            // The destination is Pictures/Brinovik/.<groupID>/.Sent/. The leading dots make these
            // hidden folders, kept separately for each group.
            String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + groupID + "/.Sent/" + currentFileName;
            manageImageFileFlow(itemSrcFile.getAbsolutePath(), destinationPath);
        } else {
            Toast.makeText(this, "Invalid File format.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns a 150x150 JPEG at quality 20, rotated by its EXIF orientation. On any failure it
     * returns an empty array, so callers must handle zero length.
     */
    private byte[] makeImageThumbnail(String filePath) {
        byte[] image = new byte[0];
        try {
            int THUMBSIZE = 150;
            final int ExifOrientation = Utils.getExifFromFile(filePath);
            final Bitmap bitmap = Bitmap.createScaledBitmap(Utils.rotateBitmap(BitmapFactory.decodeStream(new FileInputStream(new File(filePath))), ExifOrientation), THUMBSIZE, THUMBSIZE, false);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
            image = stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return image;
    }

    private void uploadDocumentFile(File file) {
        String filePath = file.getAbsolutePath();
        String currentFileName = "chat_send_" + System.currentTimeMillis() + "." + Files.getFileExtension(filePath);
        File itemSrcFile = new File(filePath);
        File newfile = new File(itemSrcFile.getParent(), itemSrcFile.getName());
        // The source document is renamed in its own folder, and docFilePath below points at that
        // renamed file rather than the original name.
        newfile.renameTo(new File(itemSrcFile.getParent(), currentFileName));
        String docFilePath = itemSrcFile.getParent() + "/" +
                currentFileName;
        String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Brinovik/." + groupID + "/.Sent/" + currentFileName;
        managePdfDocFileFlow(docFilePath, destinationPath);
    }


    /**
     * False once the activity is finishing or after onPause has cleared isResumed.
     */
    private boolean isOnScreen() {
        if (isFinishing() || !isResumed) {
            return false;
        } else {
            return true;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter uploadFilter = new IntentFilter("com.brinovik.app.android.services.UploadService");
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadingReceiver, uploadFilter);
        // The flag is cleared before syncing so one pause triggers only one sync.
        if (isSycChat) {
            isSycChat = false;
            startSynData();
        }
        // These static flags are set when an image is picked, so coming back from the picker
        // reloads the list. A plain return instead clears notifications and zeroes the launcher
        // badge.
        if (isStartChatRoom) {
            isStartChatRoom = false;
            if (isChatActivity) {
                isChatActivity = false;
                reloadData();
            }
        } else {
            NotificationUtils.clearNotifications(this);
            ShortcutBadger.applyCount(this, 0);
        }
        // enableSocketFile runs once per pause/resume cycle, and only when a connection is present
        // at that moment.
        if (!isResumed) {
            isResumed = true;
            if (isConnection(this)) {
                enableSocketFile();
            }
        }
        IntentFilter synFilter = new IntentFilter("com.brinovik.app.android.services.SynLatestChatDataService");
        LocalBroadcastManager.getInstance(this).registerReceiver(synLatestChatReciever, synFilter);
        IntentFilter downloadFilter = new IntentFilter("com.brinovik.app.android.services.DownloadingService");
        LocalBroadcastManager.getInstance(this).registerReceiver(customDownloading, downloadFilter);
    }


    private void updateGroupHeader() {
        manageHeaderChat(dataSource.getCurrrentGroup(groupID));
    }

    private void loadData() {
        new getMessageChatList().execute();
    }

    private void reloadData() {
        new getUpdateMessageChatList().execute();

    }

}
