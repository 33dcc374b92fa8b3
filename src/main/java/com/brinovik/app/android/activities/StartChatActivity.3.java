package com.brinovik.app.android.activities;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.MessageChatAdapter;
import com.brinovik.app.android.base.BaseActivity;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupHeader.GroupHeader;
import com.brinovik.app.android.modification.models.GroupHeader.GroupHeaderData;
import com.brinovik.app.android.modification.models.GroupList.GroupDetail;
import com.brinovik.app.android.utils.ConnectivityReceiver;
import com.brinovik.app.android.utils.Utils;
import com.brinovik.app.android.utils.views.ItemClickSupport;

import io.socket.client.Socket;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class StartChatActivity extends BaseActivity implements ItemClickSupport.OnItemLongClickListener, MessageChatAdapter.FileDownloadClickedListener, ConnectivityReceiver.OnNetworkAvailableListener {

    private LinearLayout layCode;
    private TextView tvGroupCode;
    private TextView tvRight;
    private PUser user;
    private int groupUserLimit = -1;
    private GroupDetail chatHeader;
    private String groupTitle, groupOwner;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private String countMember;
    private LinearLayout laySend;
    private LinearLayout lay_25Users;
    private Socket mSocket;
    private ImageView icPlus;
    private String codeValue;
    private String codeValid;
    private ImageView icDeleteCode;
    private String codeDuration;
    private boolean codeValidate;
    private CountDownTimer codeTimer;
    private Timer taskTimer;
    private long shortCodeLeft;
    private double dayRemaining = 0;

    /**
     * Deletes the group's local media folder off the UI thread. The database update is started in
     * onPostExecute, so it always begins after the deletion attempt has returned.
     */
    private class deleteFolder extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Combined with the public Pictures directory in deleteFolder(String). For example,
            // groupID "abc" gives ".../Pictures/Brinovik/.abc".
            String folderPath = "/Brinovik/" + ".";
            folderPath = folderPath + groupID;
            deleteFolder(folderPath);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new updateDatabaseGroupDelete().execute();
        }
    }

    /**
     * Runs on the UI thread, so it may be called from socket or network callbacks. The visibility
     * blocks run in order and each later block can override an earlier one, so moving a block
     * changes what is finally shown.
     */
    private void setGroupHeader(final GroupHeaderData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupTitle = data.getTitle();
                tvTitle.setText(data.getTitle());
                if (data.getMemberCount() != null)
                    tvSubtitle.setText(data.getMemberCount());

                if (data.getMemberCount() != null) {
                    countMember = data.getMemberCount();
                }

                // -1 means the header carries no limit, so the previously known limit is kept.
                if (data.getGroupUserLimit() != -1) {
                    groupUserLimit = data.getGroupUserLimit();
                }

                codeValue = data.getCode();
                codeValid = data.getValid();

                // Only the group creator or a member with admin status 1 may add or delete a code.
                // Everyone else never sees the plus icon from this block.
                if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                    icPlus.setVisibility(View.GONE);
                    if (data.getCodeType().equals("2")) {
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }

                } else {
                    icPlus.setVisibility(View.VISIBLE);
                    if (data.getCodeType().equals("2")) {
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                }

                // Overrides the visibility set just above. Only code type "2" starts the
                // remaining-time calculation.
                if (codeValidate) {
                    tvRight.setVisibility(View.VISIBLE);
                    icPlus.setVisibility(View.GONE);
                    if (data.getCodeType().equals("2")) {
                        setRemaingTime(data.getCodeDate());
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                } else {
                    tvRight.setVisibility(View.GONE);
                    icPlus.setVisibility(View.VISIBLE);

                    // Cancelling here stops an older countdown from clearing the room code after
                    // validation has been dropped.
                    if (codeTimer != null) {
                        Log.e("DEBUG", "Cancel Timer");
                        codeTimer.cancel();
                        codeTimer = null;
                        Runtime.getRuntime().gc();
                    }
                }

                if (data.getCodeType().equals("2")) {
                    // A code of "-1" is handled as no active code, so the plus icon is offered to
                    // create one.
                    if (!data.getCode().equals("-1")) {
                        layCode.setVisibility(View.GONE);
                        tvGroupCode.setText(codeValue);
                        icPlus.setVisibility(View.GONE);
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        layCode.setVisibility(View.GONE);
                        icPlus.setVisibility(View.VISIBLE);
                        tvRight.setVisibility(View.GONE);
                    }

                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        icDeleteCode.setVisibility(View.GONE);
                    } else {
                        icDeleteCode.setVisibility(View.VISIBLE);
                    }
                } else if (data.getCodeType().equalsIgnoreCase("-1")) {
                    layCode.setVisibility(View.GONE);
                    tvRight.setVisibility(View.GONE);
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        icPlus.setVisibility(View.GONE);
                    } else {
                        icPlus.setVisibility(View.VISIBLE);
                    }
                } else {
                    // shortCodeLeft is not set in this method; it keeps whatever value it had
                    // before.
                    if (shortCodeLeft > 0) {
                        if (!codeValue.equals("-1")) {
                            layCode.setVisibility(View.GONE);
                            tvGroupCode.setText(codeValue);
                            icPlus.setVisibility(View.GONE);
                            tvRight.setVisibility(View.GONE);
                            if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                                icDeleteCode.setVisibility(View.GONE);
                            } else {
                                icDeleteCode.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layCode.setVisibility(View.GONE);
                            tvRight.setVisibility(View.GONE);
                            icPlus.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (codeValue.equals("-1")) {
                            tvRight.setVisibility(View.GONE);
                            if (data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                                icPlus.setVisibility(View.VISIBLE);
                            } else {
                                icPlus.setVisibility(View.GONE);
                            }
                        } else {

                            if (data.getCodeType().equals("1")) {
                                layCode.setVisibility(View.GONE);
                                tvGroupCode.setText(codeValue);
                                icPlus.setVisibility(View.GONE);
                                tvRight.setVisibility(View.GONE);
                                if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                                    icDeleteCode.setVisibility(View.GONE);
                                } else {
                                    icDeleteCode.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                // dayRemaining is only refreshed by setRemaingTime, so for other code types it
                // still holds the value from an earlier header.
                if (dayRemaining >= 5) {
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() != 1) {
                        layCode.setVisibility(View.GONE);
                        icPlus.setVisibility(View.GONE);
                        tvRight.setVisibility(View.VISIBLE);
                    }
                }

                // countMember must be a numeric string. If no header has supplied a member count
                // yet, it is null and Integer.parseInt throws NumberFormatException. Above 512
                // members, non-creators lose the send bar and see the banner.
                if (Integer.parseInt(countMember) > 512 && !data.getCreator().equals(user.getObjectId())) {
                    laySend.setVisibility(View.GONE);
                    findViewById(R.id.v_shadow).setVisibility(View.GONE);
                    lay_25Users.setVisibility(View.VISIBLE);
                    // The Timer fires on its own thread, so the banner is hidden through
                    // runOnUiThread. The isOnScreen check avoids touching views after the screen
                    // has been left. 6000 ms is six seconds.
                    Timer myTimer = new Timer();
                    TimerTask myTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isOnScreen()) {
                                        lay_25Users.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    };
                    myTimer.schedule(myTask, 6000);
                } else if (!data.getCreator().equals(user.getObjectId()) && laySend.getVisibility() == View.GONE) {
                    laySend.setVisibility(View.VISIBLE);
                    findViewById(R.id.v_shadow).setVisibility(View.VISIBLE);
                    lay_25Users.setVisibility(View.GONE);
                }
                // Runs last, so any visibility it sets wins over everything above.
                handleViewForDifferentGroupLimit(data.getCreator());
            }
        });
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, deletion happens at once. Otherwise it waits
     * for the Nammu callback. If permission is refused, only a toast is shown and nothing is
     * deleted.
     */
    public void deleteFolder(String deleteFolder) {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            final String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + deleteFolder;
            File imagesFolder = new File(folderPath);
            deleteRecursive(imagesFolder);
        } else {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
            };
            Nammu.askForPermission(StartChatActivity.this, permissions, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    final String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + deleteFolder;
                    File imagesFolder = new File(folderPath);
                    deleteRecursive(imagesFolder);
                }

                @Override
                public void permissionRefused() {
                    Toast.makeText(StartChatActivity.this, getString(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete() fails on a
     * non-empty directory. Failed deletes are ignored, so a file that cannot be removed leaves its
     * parent directories in place.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (children != null)
                for (File child : children)
                    deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    /**
     * Applies only to the creator and code type "1". More than 25000 ms after the code date, the
     * code is cleared at once. Otherwise clearRoomCode runs on the Timer's background thread after
     * sec milliseconds.
     */
    public void clear25Code(GroupHeader deleteRoomData) {
        if (deleteRoomData.getData().getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && deleteRoomData.getData().getCodeType().equals("1")) {
            long sec = calculate25Sec(deleteRoomData.getData().getCodeDate());
            if (sec > 25000) {
                clearRoomCode();
            } else {
                taskTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        StartChatActivity.this.clearRoomCode();
                    }
                };
                // Timer.schedule throws IllegalArgumentException for a negative delay, which
                // happens if the code date lies in the future.
                taskTimer.schedule(task, sec);
            }
        }
    }

    /**
     * Returns milliseconds, not seconds: the time elapsed from codeDate to now. The result is
     * positive for past dates.
     */
    public long calculate25Sec(String codeDate) {

        String dataFormatString = Utils.getDateFrom(codeDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // 'Z' is quoted, so it matches a literal character and the text is read in the device's
        // default time zone.
        DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        Date date = null;
        try {
            date = readFormat.parse(dataFormatString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar currentTime = Calendar.getInstance();
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTime(date);

        long diff = currentTime.getTimeInMillis() - dateTime.getTimeInMillis();

        return diff;
    }

    /**
     * Same rules as setGroupHeader, except that here a non-validated code does not cancel a
     * running codeTimer.
     */
    private void setHeader(final GroupHeaderData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupTitle = data.getTitle();
                tvTitle.setText(data.getTitle());
                if (data.getMemberCount() != null)
                    tvSubtitle.setText(data.getMemberCount());

                if (data.getMemberCount() != null) {
                    countMember = data.getMemberCount();
                }

                if (data.getGroupUserLimit() != -1) {
                    groupUserLimit = data.getGroupUserLimit();
                }

                codeValue = data.getCode();
                codeValid = data.getValid();

                if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                    icPlus.setVisibility(View.GONE);
                    if (data.getCodeType().equals("2")) {
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }

                } else {
                    icPlus.setVisibility(View.VISIBLE);
                    if (data.getCodeType().equals("2")) {
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                }

                if (codeValidate) {
                    tvRight.setVisibility(View.VISIBLE);
                    icPlus.setVisibility(View.GONE);
                    if (data.getCodeType().equals("2")) {
                        setRemaingTime(data.getCodeDate());
                    } else {
                        tvRight.setVisibility(View.GONE);
                    }
                } else {
                    tvRight.setVisibility(View.GONE);
                    icPlus.setVisibility(View.VISIBLE);
                }

                if (data.getCodeType().equals("2")) {
                    if (!data.getCode().equals("-1")) {
                        layCode.setVisibility(View.GONE);
                        tvGroupCode.setText(codeValue);
                        icPlus.setVisibility(View.GONE);
                        tvRight.setVisibility(View.VISIBLE);
                    } else {
                        layCode.setVisibility(View.GONE);
                        icPlus.setVisibility(View.VISIBLE);
                        tvRight.setVisibility(View.GONE);
                    }

                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        icDeleteCode.setVisibility(View.GONE);
                    } else {
                        icDeleteCode.setVisibility(View.VISIBLE);
                    }
                } else if (data.getCodeType().equalsIgnoreCase("-1")) {
                    layCode.setVisibility(View.GONE);
                    tvRight.setVisibility(View.GONE);
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                        icPlus.setVisibility(View.GONE);
                    } else {
                        icPlus.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shortCodeLeft > 0) {
                        if (!codeValue.equals("-1")) {
                            layCode.setVisibility(View.GONE);
                            tvGroupCode.setText(codeValue);
                            icPlus.setVisibility(View.GONE);
                            tvRight.setVisibility(View.GONE);
                            if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                                icDeleteCode.setVisibility(View.GONE);
                            } else {
                                icDeleteCode.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layCode.setVisibility(View.GONE);
                            tvRight.setVisibility(View.GONE);
                            icPlus.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (codeValue.equals("-1")) {
                            tvRight.setVisibility(View.GONE);
                            if (data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                                icPlus.setVisibility(View.VISIBLE);
                            } else {
                                icPlus.setVisibility(View.GONE);
                            }
                        } else {

                            if (data.getCodeType().equals("1")) {
                                layCode.setVisibility(View.GONE);
                                tvGroupCode.setText(codeValue);
                                icPlus.setVisibility(View.GONE);
                                tvRight.setVisibility(View.GONE);
                                if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) && chatHeader.getAdminStatus() != 1) {
                                    icDeleteCode.setVisibility(View.GONE);
                                } else {
                                    icDeleteCode.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                if (dayRemaining >= 5) {
                    if (!data.getCreator().equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() != 1) {
                        layCode.setVisibility(View.GONE);
                        icPlus.setVisibility(View.GONE);
                        tvRight.setVisibility(View.VISIBLE);
                    }
                }

                if (Integer.parseInt(countMember) > 512 && !data.getCreator().equals(user.getObjectId())) {
                    laySend.setVisibility(View.GONE);
                    findViewById(R.id.v_shadow).setVisibility(View.GONE);
                    lay_25Users.setVisibility(View.VISIBLE);
                    Timer myTimer = new Timer();
                    TimerTask myTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isOnScreen()) {
                                        lay_25Users.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    };
                    myTimer.schedule(myTask, 6000);
                } else if (!data.getCreator().equals(user.getObjectId()) && laySend.getVisibility() == View.GONE) {
                    laySend.setVisibility(View.VISIBLE);
                    findViewById(R.id.v_shadow).setVisibility(View.VISIBLE);
                    lay_25Users.setVisibility(View.GONE);
                }
                handleViewForDifferentGroupLimit(data.getCreator());
            }
        });
    }

    /**
     * diff is in milliseconds, and dividing by 86400000 turns it into days. The variable named hrs
     * therefore holds days, and that value is kept in dayRemaining.
     */
    private void setRemaingTime(String codeDate) {
        String dataFormatString = Utils.getDateFrom(codeDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        Date date = null;
        try {
            date = readFormat.parse(dataFormatString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long diff = Utils.getRemainingDays(date);

        double hrs = ((double) diff / 86400000);
        dayRemaining = hrs;
        // Below 4 days, only a whole-day label is built. For example, 2.5 days gives days = 2, and
        // the label shows 3.
        if (hrs < 4) {
            int days = 0;
            if (hrs < 1)
                days = 0;
            else if (hrs >= 1 && hrs < 2) {
                days = 1;
            } else if (hrs >= 2 && hrs < 3) {
                days = 2;
            } else if (hrs >= 3 && hrs < 4) {
                days = 3;
            }

            // Any countdown from an earlier header is cancelled, because below 4 days no expiry
            // timer is needed.
            if (codeTimer != null) {
                Log.e("DEBUG", "Cancel Timer");
                codeTimer.cancel();
                codeTimer = null;
                Runtime.getRuntime().gc();
            }

            // days is between 0 and 3 here, so the label shows between 5 and 2 days left.
            codeDuration = getString(R.string.day_left_label, String.valueOf(5 - days));
            Log.e("DEBUG", "Chat Duration : " + codeDuration);

        } else if (hrs >= 4) {

            // Time left until the 5-day mark, i.e. 5 days minus diff. For example, diff = 4.25
            // days gives 64,800,000 ms (18 h). 4 * 86400000 = 345,600,000 still fits in an int,
            // but multiplying the day count by larger constants would overflow.
            long leftTime = (1 * 86400000) - (Utils.getRemainingDays(date) - (4 * 86400000));

            // At most one countdown may be alive. A second one would call clearRoomCode again when
            // it finishes.
            if (codeTimer != null) {
                Log.e("DEBUG", "Cancel Timer");
                codeTimer.cancel();
                codeTimer = null;
                Runtime.getRuntime().gc();
            }

            // If diff is already past 5 days, leftTime is not positive and CountDownTimer.start()
            // calls onFinish immediately, so the code is cleared right away.
            codeTimer = new CountDownTimer(leftTime, 1000) {
                public void onTick(long millisUntilFinished) {
                    // leftTime is under one day, so hours % 24 never wraps. The formatted string
                    // is only logged.
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                    int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
                    String duration = String.format("%02d : %02d : %02d ", hours, minutes, seconds);
                    Log.e("DEBUG", "Chat Duration : " + duration);
                }

                public void onFinish() {
                    if (mSocket != null) {
                        // The code is cleared only while a socket exists and the user is the owner
                        // or an admin. Other members just let the timer end.
                        if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                            clearRoomCode();
                        }
                    }
                }
            };
            codeTimer.start();


        } else if (hrs >= 5) {
            if (mSocket != null) {
                if (groupOwner.equals(ParseUser.getCurrentUser().getObjectId()) || chatHeader.getAdminStatus() == 1) {
                    clearRoomCode();
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
