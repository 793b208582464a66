/*
 * Robolectric tests for how FCMService handles pushes. Each test feeds a RemoteMessage to a
 * freshly created service and inspects the notifications held by the shadow NotificationManager.
 * They fix which bodies produce a notification, what its title, text and channel are, and which
 * url, Jscript and token the tap intent carries to MainActivity. Two tests put the app in the
 * background. They check that a push is posted only when MainActivity has stored the current
 * registration token, and that otherwise the token is renewed.
 */
package com.ixrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    private static final String JSON_BODY = "{'url':'http://localhost:8080/chat','Jscript':'openChat','token':'t1',"
            + "'title':'Hi','message':'Long text','messageDetail':'Detail','notificationSound':'disable'}";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns every notification posted so far in the test, not only the one from this push,
     * because the shadow NotificationManager keeps them all.
     */
    private List<Notification> push(String title, String body, Map<String, String> data) {
        Robolectric.buildService(FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data, title, body));
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * A single running process with the app's uid at background importance makes the app count as
     * not in the foreground; tests that skip this run with the app in the foreground.
     */
    private void appInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.uid = context.getApplicationInfo().uid;
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /**
     * The intent that tapping the notification would start, as saved by the shadow PendingIntent.
     */
    private static Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void jsonBodyInTheForegroundPostsItsNotification() {
        // With a JSON body the push title is not used. The notification gets a fixed title, and
        // its text comes from messageDetail rather than message.
        List<Notification> posted = push("ignored", JSON_BODY, new HashMap<>());
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("channelChat", notification.getChannelId());
        assertEquals("ixrivel notification", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Detail", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapIntent(notification);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://localhost:8080/chat", tap.getStringExtra("url"));
        assertEquals("openChat", tap.getStringExtra("Jscript"));
        assertEquals("t1", tap.getStringExtra("token"));
        // A second push with another URL must leave the first notification's tap intent on /chat,
        // so each notification keeps its own extras.
        push("ignored", JSON_BODY.replace("/chat", "/order"), new HashMap<>());
        assertEquals("http://localhost:8080/chat", tapIntent(notification).getStringExtra("url"));
    }

    @Test
    public void plainBodyTakesTheRestFromTheData() {
        Map<String, String> data = new HashMap<>();
        data.put("url", "http://localhost:8080/order");
        data.put("Jscript", "openOrder");
        data.put("token", "t2");
        // A body that is not JSON becomes the text as it is, and url, Jscript and token come from
        // the data map.
        Notification notification = push("Hi", "Your order", data).get(0);
        assertEquals("Your order", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("openOrder", tapIntent(notification).getStringExtra("Jscript"));
        assertEquals("t2", tapIntent(notification).getStringExtra("token"));
    }

    @Test
    public void emptyBodyOrJsonLackingAKeyPostsNothing() {
        assertTrue(push("Hi", "", new HashMap<>()).isEmpty());
        // Renaming only the messageDetail key is enough for the message to be dropped.
        assertTrue(push("Hi", JSON_BODY.replace("'messageDetail'", "'other'"), new HashMap<>()).isEmpty());
    }

    @Test
    public void backgroundPushWithTheStoredRegistrationPostsIt() {
        // Setting up MainActivity runs storeRegistrationId, which saves the current token before
        // the push arrives.
        Robolectric.buildActivity(MainActivity.class).setup();
        appInBackground();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(1, push("Hi", JSON_BODY, new HashMap<>()).size());
        assertEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void backgroundPushWithAStaleRegistrationDropsTheToken() {
        appInBackground();
        String token = FirebaseInstanceId.getInstance().getToken();
        // With no token stored, the background push posts nothing, and the token read afterwards
        // differs, so the old one was dropped and a new one made.
        assertTrue(push("Hi", JSON_BODY, new HashMap<>()).isEmpty());
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
    }
}
