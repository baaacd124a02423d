/*
 * Receives Firebase Cloud Messaging events: it stores each new registration token under the key
 * FCMToken and turns incoming messages into system notifications that reopen CBMain. A message's
 * notification part and its data part are each shown separately, so one message carrying both
 * posts two notifications. Only the data part passes a DataItemID to the activity.
 * SendNotification creates the notification channel on Android O and later before posting, and
 * MapGetter turns missing data keys into empty strings.
 */
package com.zalnetia.iot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.zalnetia.iot.SFunc.SMethods;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    public static final String NOTIFICATION_CHANNEL_ID = "CBP2P";
    public static final String NOTIFICATION_CHANNEL_NAME = "CBP2P";
    private SMethods SM;

    @Override
    public void onNewToken(@NonNull String Token) {
        super.onNewToken(Token);
        // SMethods is created on first use and kept for later token updates.
        if ( SM == null ) SM = new SMethods(getBaseContext());
        SM.SPSaveStringData("FCMToken", Token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage RM)
    {
        // Any exception is swallowed, so whatever part of the message was not yet shown is
        // dropped.
        try
        {
            RemoteMessage.Notification Notif = RM.getNotification();
            if ( Notif != null )
            {
                String Title = Notif.getTitle(), Body = Notif.getBody();
                // IDs are random in 0..19; for example, Math.random() returning 0.73 gives 14. A
                // new notification with an ID already on screen replaces that one.
                SendNotification( (int) (Math.random() * 20), Title, Body,"");
            }

            Map<String, String> Data = RM.getData();
            if ( Data != null && Data.size() > 0 )
            {
                String Title = MapGetter(Data, "Title");
                String Body = MapGetter(Data, "Body");
                String DataItemID = MapGetter(Data, "DataItemID");
                SendNotification( (int) (Math.random() * 20), Title, Body, DataItemID);
            }
        }
        catch (Exception ignored)
        {}
    }

    private void SendNotification(int ID, String Title, String Content, String DataItemID)
    {
        Intent NoteIntent = new Intent(this, CBMain.class);
        // SINGLE_TOP lets a CBMain already at the top receive the intent instead of a new instance
        // being started.
        NoteIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NoteIntent.putExtra("DataItemID", DataItemID);

        int SDKVer = Build.VERSION.SDK_INT;
        Uri SoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager Manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating a channel that already exists does not add
        // a duplicate.
        if ( Manager != null && SDKVer >= Build.VERSION_CODES.O )
        {
            NotificationChannel NotifyChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotifyChannel.enableLights(true);
            NotifyChannel.setLightColor(Color.BLUE);
            NotifyChannel.enableVibration(true);
            Manager.createNotificationChannel(NotifyChannel);
        }

        // ID doubles as the request code, so pending intents with different IDs stay separate,
        // and one with the same ID takes this intent's extras. FLAG_ONE_SHOT allows each one to
        // fire only once.
        PendingIntent ContentIntent = PendingIntent.getActivity(this, ID, NoteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder Builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(Title)
                        .setContentText(Content)
                        .setTicker(Title)
                        .setAutoCancel(true)
                        .setSound(SoundUri)
                        .setVibrate(new long[] {200, 200})
                        .setContentIntent(ContentIntent);

        // Nothing is posted when the notification service is unavailable.
        if ( Manager != null ) Manager.notify(ID, Builder.build());
    }

    /**
     * Returns an empty string for a null map or a missing key, so callers never get null.
     */
    private String MapGetter(Map<String, String> FCMMap, String Key)
    {
        String Value = "";
        if ( FCMMap != null )
        {
            String TmpValue = FCMMap.get(Key);
            if ( TmpValue != null ) Value = TmpValue;
        }
        return Value;
    }
}
