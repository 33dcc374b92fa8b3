/*
 * Posts chat notifications, plays the default notification sound, and clears all of the app's
 * notifications together with the launcher badge. showNotificationMessage creates the channel on
 * Android O and later, wraps the caller's intent in a PendingIntent and posts under one fixed id,
 * so each call replaces the previous notification. The time shown comes from getTimeMilliSec,
 * which parses the UTC timestamp and falls back to the current time. isAppIsInBackground and
 * clearNotifications are static and need only a Context; the other two use the context given to
 * the constructor.
 */
package com.brinovik.app.android.services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brinovik.app.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Chat notifications: the message notification, its sound, and clearing them.
 */
public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();
    /**
     * The same id goes to createNotificationChannel and to the builder, and the two must match for
     * the notification to land in the channel created here on Android O and later.
     */
    private static final String CHANNEL_ID = "brinovik_messages";
    /**
     * One id for every chat notification, so a newer one replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 100;

    /**
     * Context the instance methods use for system services, string resources and the
     * PendingIntent.
     */
    private Context mContext;

    public NotificationUtils(Context context) {
        this.mContext = context;
    }

    /**
     * True unless one of this app's processes runs in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        // Starts as true and only flips when a foreground process lists this package; it is never
        // set back, so a single match decides the result.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and the app is then treated as being in the
        // background.
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // A process can host several packages, so every entry of pkgList is compared with
                // this app's package name.
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }

    /**
     * Plays the device's default notification sound.
     */
    public void playNotificationSound() {
        // getRingtone may return null when the default notification sound cannot be resolved, so
        // play is called only on a non-null ringtone.
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Shows the message in the notification tray; a tap starts intent. timeStamp is the message's
     * UTC created_at (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'); the notification shows that time.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so doing this
            // before every notify is harmless, and it must happen before notify on O and later.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification overwrites the extras
        // of the existing PendingIntent, so a tap opens the most recent intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setWhen shows the message's own time instead of the posting time, and setAutoCancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(getTimeMilliSec(timeStamp))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Because the id is fixed, this replaces any chat notification already in the tray instead
        // of adding one.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes every notification of the app and zeroes the launcher badge.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // The badge is set to zero together with cancelAll, so badge and tray are cleared in the
        // same call.
        ShortcutBadger.applyCount(context, 0);
    }

    /**
     * Turns the message timestamp into epoch milliseconds for setWhen. A string that lacks the
     * .SSS part fails the pattern, and the notification then shows the current time.
     */
    private static long getTimeMilliSec(String timeStamp) {
        // A fresh SimpleDateFormat is created per call because instances of that class are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The 'Z' in the pattern is matched as a literal, not read as a zone, so UTC must be set
        // here; otherwise the time would be read in the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(timeStamp).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Unparseable time stamp: " + timeStamp);
            return System.currentTimeMillis();
        }
    }
}
