/*
 * Turns a broadcast carrying "title" and "note" extras into a high-importance notification that
 * opens MainActivity when tapped. Each call registers the "AppAlarm" channel on Android O and
 * later, builds the notification and posts it under a new id. The sound repeats until the
 * notification is cancelled or the notification window is opened, and tapping removes the
 * notification.
 */
package de.talvizo.dewpointandroid.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import de.talvizo.dewpointandroid.MainActivity;
import de.talvizo.dewpointandroid.R;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Shared by all calls: it starts at 1 and rises by one per posted notification, so a new alarm
     * adds a notification instead of replacing the last one.
     */
    private static int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass no flags.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID
                , new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK), pendingIntentFlags);
        Bundle bundle = intent.getExtras();
        String title = bundle.getString("title");
        String note = bundle.getString("note");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        // Notification channels are required from Android O on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "AppAlarm";
            // The channel uses the alarm's title as its visible name and the note as its
            // description.
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(note);
            channel.enableLights(false);
            nm.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(note);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        notificationBuilder.setSmallIcon(R.drawable.close_notification);
        notificationBuilder.setAutoCancel(true);

        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_INSISTENT;
        nm.notify(NOTIFICATION_ID++, notification);
    }

}
