package com.miroro.udriver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The app's one ongoing notification. Its tap reopens the screen now in front: each screen sets
 * itself when it opens, and restorePendingActivity goes back to the one before when it closes.
 */
public class TMobileNotification {
    private static final String CHANNEL_ID = "udriver";
    private static final int NOTIFICATION_ID = 1;

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private final ArrayList<Intent> mPendingIntents = new ArrayList<>();

    public TMobileNotification(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    public void setPendingActivity(Activity activity) {
        // The screen's own intent, so that it reopens with the extras it was started with.
        mPendingIntents.add(new Intent(activity.getIntent())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        notifyPendingActivity();
    }

    public void restorePendingActivity() {
        if (!mPendingIntents.isEmpty()) {
            mPendingIntents.remove(mPendingIntents.size() - 1);
        }
        if (!mPendingIntents.isEmpty()) {
            notifyPendingActivity();
        }
    }

    private void notifyPendingActivity() {
        Intent intent = mPendingIntents.get(mPendingIntents.size() - 1);
        Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
