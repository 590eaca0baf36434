/*
 * Handles incoming GCM intents on the IntentService worker thread. onHandleIntent branches on the
 * message type: deleted-message notices and regular messages both go to showNotification, which
 * posts a notification that opens SplashActivity, plays the push sound at the stored volume and
 * can vibrate. After every branch, including the case with no extras, the intent is passed to
 * completeWakefulIntent.
 */
package org.quavilia.taxi42.taxi.passenger;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.quavilia.taxi42.taxi.passenger.ui.SplashActivity;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }
    private NotificationManager notificationManager;
    private MediaPlayer player = null;

    private void showNotification(String title,String text){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A random id from 0 to 100000 is used as both the notification id and the PendingIntent
        // request code, so each notification gets its own PendingIntent; if two ids collide, the
        // newer notification replaces the older one.
        int nid = (int)Math.round(Math.random()*100000);
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // The same id is passed to SplashActivity as the "nid" extra.
        notificationIntent.putExtra("nid", nid);
        PendingIntent contentIntent = PendingIntent.getActivity(this, nid, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder mBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notify)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentText(text);
        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(nid, mBuilder.build());

        // Each call creates a new player and overwrites the field; the completion listener below
        // releases it when playback ends.
        player =  MediaPlayer.create(getApplicationContext(),  R.raw.push);
        SharedPreferences sharedPref = getSharedPreferences("Driver42a",Context.MODE_PRIVATE);
        int volume = sharedPref.getInt("volume",8);
        // The stored volume is divided by 10 to fit MediaPlayer's 0–1 scale; for example, the
        // default of 8 gives 0.8 on both channels.
        player.setVolume(volume/10.0f,volume/10.0f);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.reset();
                mediaPlayer.release();
                player =null;
            }
        });
        player.start();
        // Vibration is on unless the "vibrate" preference is false, and it lasts 1000 ms.
        if(sharedPref.getBoolean("vibrate", true)) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);
        }
    }



    /**
     * Called when a message is received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Intents with null or empty extras skip every branch and only reach the completion call
        // below.
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                showNotification("424242","Старые сообщения были удалены");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String t = extras.getString("src");
                String txt = extras.getString("txt");
                // A missing or empty "src" is replaced by a fixed default title, and a missing
                // "txt" becomes an empty body.
                if(t == null || "".equals(t)) t = "Пример Трансфер";
                if(txt == null) txt = "";
                showNotification(t, txt);

            }
        }

        // Placed outside the branches so it runs for every intent handled here.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
