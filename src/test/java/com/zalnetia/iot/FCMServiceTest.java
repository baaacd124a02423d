/*
 * Checks FCMService under Robolectric on top of an app started by AppDriver. Message builds SDK
 * messages that are handed to onMessageReceived on a fresh service from Service, and the posted
 * notifications are read from the shadow NotificationManager. Tap sends a notification's
 * PendingIntent and hands the started intent to the running CBMain through newIntent.
 * CloudUserField reads the cloud server's private user list by reflection to see which FCM token
 * it holds.
 */
package com.zalnetia.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import cloudstub.CloudServer;

/**
 * Push messages (the real firebase-messaging SDK's RemoteMessage) become local notifications;
 * tapping one brings CBMain to the page it names. The FCM token goes to the cloud at login.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private AppDriver App;

    @After
    public void End() {
        // App stays null if a test fails before creating it.
        if (App != null) App.Stop();
    }

    /** A message as the SDK builds it: from the extras of the FCM intent. */
    private static RemoteMessage Message(String... KeyValues) {
        Bundle B = new Bundle();
        B.putString("from", "123456789");
        B.putString("google.message_id", "0:1");
        // KeyValues is read as key, value pairs, so it must have an even length.
        for (int A = 0; A < KeyValues.length; A += 2) B.putString(KeyValues[A], KeyValues[A + 1]);
        return new RemoteMessage(B);
    }

    private static FCMService Service() {
        // Each call builds a new service and runs its onCreate before it is used.
        return Robolectric.buildService(FCMService.class).create().get();
    }

    private List<Notification> Posted() {
        return shadowOf((NotificationManager) App.Act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification: its PendingIntent starts CBMain, which is on top, so it gets the intent. */
    private void Tap(Notification N) throws Exception {
        N.contentIntent.send();
        // The PendingIntent's start is recorded on the application shadow, not on the activity.
        Intent Started = shadowOf(App.Act.getApplication()).getNextStartedActivity();
        assertEquals(CBMain.class.getName(), Started.getComponent().getClassName());
        // With SINGLE_TOP the running CBMain takes the intent through newIntent instead of a new
        // activity being stacked.
        assertTrue((Started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        App.Controller.newIntent(Started);
    }

    private void LoginUser() {
        App = new AppDriver();
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("一號溫室", 10000));
    }

    @SuppressWarnings("unchecked")
    private Object CloudUserField(String UserID, String Key) throws Exception {
        Field F = CloudServer.class.getDeclaredField("Users");
        F.setAccessible(true);
        // The first user whose id matches is used; an absent key gives null, which the first test
        // relies on for fcm_token.
        for (Map<String, Object> U : (List<Map<String, Object>>) F.get(App.Cloud))
            if (UserID.equals(U.get("id"))) return U.get(Key);
        throw new AssertionError("no user " + UserID);
    }

    @Test
    public void dataMessageOpensItsItemOverTheGroupList() throws Exception {
        LoginUser();
        assertNull("no Firebase project here, so no token was sent", CloudUserField("u-01", "fcm_token"));
        // Title and Body set the notification's title and text, and DataItemID names the item that
        // the tap opens.
        Service().onMessageReceived(Message("Title", "溫度警報", "Body", "溫度過高", "DataItemID", "di-01"));
        List<Notification> N = Posted();
        assertEquals(1, N.size());
        assertEquals("溫度警報", shadowOf(N.get(0)).getContentTitle().toString());
        assertEquals("溫度過高", shadowOf(N.get(0)).getContentText().toString());
        Tap(N.get(0));
        assertTrue(App.WaitFor("TV_TR_DIName: 溫度", 10000));
        // Pressing back from the item returns to the group list, which shows the item was opened
        // above it.
        App.Back();
        assertTrue(App.WaitFor("TV_GL_Name: 一號溫室", 10000));
    }

    @Test
    public void notificationMessageOpensTheGroupList() throws Exception {
        LoginUser();
        App.Tap("一號溫室");
        assertTrue(App.WaitFor("TV_DI_Name: 溫度", 10000));
        // There is no DataItemID here, so tapping opens the group list, even from an item page.
        Service().onMessageReceived(Message("gcm.n.e", "1", "gcm.n.title", "公告", "gcm.n.body", "系統維護"));
        List<Notification> N = Posted();
        assertEquals("a notification payload alone posts one", 1, N.size());
        assertEquals("公告", shadowOf(N.get(0)).getContentTitle().toString());
        Tap(N.get(0));
        assertTrue(App.WaitFor("TV_GL_Name: 水塔", 10000));
    }

    @Test
    public void unknownItemFallsBackToTheGroupList() throws Exception {
        LoginUser();
        App.Tap("一號溫室");
        assertTrue(App.WaitFor("TV_DI_Name: 溫度", 10000));
        Service().onMessageReceived(Message("Title", "警報", "Body", "?", "DataItemID", "di-99"));
        Tap(Posted().get(0));
        // The missing-item text comes first, and the group list follows it.
        assertTrue(App.WaitFor("項目不存在", 10000));
        assertTrue(App.WaitFor("TV_GL_Name: 水塔", 10000));
    }

    @Test
    public void aNotificationThatTakesAnEarlierOnesIdOpensItsOwnItem() {
        App = new AppDriver();
        // IDs are drawn from 0..19, so of 21 messages at least two share one
        for (int A = 0; A < 21; A++) Service().onMessageReceived(Message("Title", "警報", "Body", "di-" + A, "DataItemID", "di-" + A));
        assertTrue(Posted().size() < 21);
        // Each remaining notification's text must equal the DataItemID in its own intent, so a
        // replacing notification opens its own item and not the earlier one's.
        for (Notification N : Posted())
            assertEquals(shadowOf(N).getContentText().toString(), shadowOf(N.contentIntent).getSavedIntent().getStringExtra("DataItemID"));
    }

    @Test
    public void newTokenIsSentAtTheNextLogin() throws Exception {
        App = new AppDriver();
        // The token arrives before any login, and the assertion shows it reached the cloud through
        // the login that follows.
        Service().onNewToken("fcm-token-1");
        App.Login("demo", "user@example.com", "demo1234");
        assertTrue(App.WaitFor("一號溫室", 10000));
        assertEquals("fcm-token-1", CloudUserField("u-01", "fcm_token"));
    }
}
