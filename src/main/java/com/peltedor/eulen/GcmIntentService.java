/*
 * Handles incoming push messages: it reads the "message" extra, shows a local notification for the
 * known values "sync", "full" and "password", and rebroadcasts every non-null message under an
 * action equal to the main activity's class name. A "sync" message also stores 0 under "synctime"
 * in the app's private preferences. All notifications go through showNotification, which honours
 * the "notifications" preference and reuses one id, so each new one replaces the last.
 */
package com.peltedor.eulen;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Shows nothing when the "notifications" preference is off; it defaults to true, so a
     * preference never written still lets notifications through.
     */
    private void showNotification(String message) {

        SharedPreferences prefs = getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE);
        boolean notifications = prefs.getBoolean("notifications", true);

        if (notifications) {

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .setContentIcon(R.drawable.ic_launcher)
                    .setHintHideIcon(true)
                    .setBackground(BitmapFactory.decodeResource(getResources(),R.drawable.wearbg));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(this, main.class);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
            // CLEAR_TOP brings back an existing main instance instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentIntent(pendingIntent)
                    .extend(wearableExtender)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .build();
            // A fixed id makes every notification replace the previous one rather than pile up.
            int id = 1;

            notificationManager.notify(id, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        SharedPreferences prefs = getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE);

        // Extras with no entries skip straight to completing the wakeful intent.
        if (!extras.isEmpty()) {
            try {
                String message = extras.getString("message");
                if (message != null) {
                    switch (message) {
                        case "sync":
                            showNotification(getString(R.string.notification_gcm));
                            prefs.edit().putLong("synctime", 0).apply();
                            break;

                        case "full":
                            showNotification(getString(R.string.message_inbox_full_server));
                            break;

                        case "password":
                            showNotification(getString(R.string.gcm_bad_password));
                            break;
                    }
                    // Runs for every non-null message, including values the switch ignores, so
                    // receivers see all of them.
                    Intent messageIntent = new Intent(main.class.getName());
                    messageIntent.putExtra("message", message);

                    getApplicationContext().sendBroadcast(messageIntent);
                }
            } catch (Exception e) {
                // Any failure while handling a message becomes a generic error notification
                // instead of ending the service with an exception.
                showNotification(getString(R.string.notification_gcm_error));
            }
        }

        // Sits outside the if, so it runs after empty extras and after caught errors alike,
        // handing the intent back to GcmBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
