/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications that reopen
 * MainActivity with url, Jscript and token extras. onMessageReceived first reads the data payload,
 * then the notification body: a body that parses as a JSON object supplies every notification
 * field, otherwise the data payload plus the notification title and body are used. In the
 * foreground a notification is always attempted; in the background only when the registration id
 * stored for the current app version equals the current Firebase token, and on a mismatch the
 * instance id is deleted instead. The rs_ fields carry values between these steps and are
 * overwritten by each message.
 */
package com.ixrivel;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    /**
     * Tag for most log lines here; two lines in onMessageReceived log under "FCMTAG" instead.
     */
    static final String TAG = "FCMService";
    /**
     * Preference key that getRegistrationId reads the stored registration id from.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key of the version code saved with the registration id; a mismatch with the
     * installed version makes getRegistrationId return "".
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Values from the last message handled; the JSON branches set all seven, the other paths set
     * only url, Jscript and token.
     */
    private String rs_token;
    private String rs_url;
    private String rs_jscript;
    private String rs_title;
    private String rs_message;
    private String rs_messageDetail;
    private String rs_notificationSound;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCMTAG", "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FCMTAG", "Message data payload: " + remoteMessage.getData());
            rs_url = remoteMessage.getData().get("url");
            rs_jscript = remoteMessage.getData().get("Jscript");
            rs_token = remoteMessage.getData().get("token");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("FCMTAG", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Any exception from the handling below is caught and printed, so a malformed message
            // is dropped instead of escaping the service callback.
            try {
                if (isAppForeground()) {
                    Log.d(TAG, "isAppForground()");
                    String response_body = remoteMessage.getNotification().getBody();
                    Log.d(TAG, response_body);
                    if (response_body == null || response_body.isEmpty()) {

                    } else {
                        // isJSONValid also accepts a JSON array, but new JSONObject then throws,
                        // the catch below swallows it, and no notification is shown.
                        if (isJSONValid(response_body)) {
                            try {
                                JSONObject obj = new JSONObject(response_body);
                                // getString throws when any of the seven keys is missing (keys are
                                // case-sensitive, for example "Jscript"), so the whole JSON
                                // notification is skipped.
                                rs_url = obj.getString("url");
                                rs_jscript = obj.getString("Jscript");
                                rs_token = obj.getString("token");
                                rs_title = obj.getString("title");
                                rs_message = obj.getString("message");
                                rs_messageDetail = obj.getString("messageDetail");
                                rs_notificationSound = obj.getString("notificationSound");
                                sendNotification(rs_url, rs_jscript, rs_title, rs_message, rs_messageDetail, rs_token, rs_notificationSound);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Plain-text body: link fields come from the data payload, the body is
                            // used both as message and detail text, and sound is forced on with
                            // "enable".
                            rs_url = remoteMessage.getData().get("url");
                            rs_jscript = remoteMessage.getData().get("Jscript");
                            rs_token = remoteMessage.getData().get("token");
                            sendNotification(rs_url, rs_jscript, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getBody(), rs_token, "enable");
                        }
                    }
                } else {
                    Log.d(TAG, "not isAppForground()");
                    // getRegistrationId returns "" when nothing is stored or the app version
                    // changed; "" never equals the token, so those cases also reach
                    // deleteDuplicateRegID.
                    String regid = getRegistrationId(getApplicationContext());
                    Log.d(TAG, "regid = " + regid);
                    if (regid.equals(getToken())) {
                        String response_body = remoteMessage.getNotification().getBody();
                        Log.d(TAG, response_body);
                        if (response_body == null || response_body.isEmpty()) {

                        } else {
                            if (isJSONValid(response_body)) {
                                try {
                                    JSONObject obj = new JSONObject(response_body);
                                    rs_url = obj.getString("url");
                                    rs_jscript = obj.getString("Jscript");
                                    rs_token = obj.getString("token");
                                    rs_title = obj.getString("title");
                                    rs_message = obj.getString("message");
                                    rs_messageDetail = obj.getString("messageDetail");
                                    rs_notificationSound = obj.getString("notificationSound");
                                    sendNotification(rs_url, rs_jscript, rs_title, rs_message, rs_messageDetail, rs_token, rs_notificationSound);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Logs the values left from earlier steps before they are reloaded
                                // from the data payload.
                                Log.d("check_variable", "url:" + rs_url + "| jscript:" + rs_jscript + "| token:" + rs_token);
                                rs_url = remoteMessage.getData().get("url");
                                rs_jscript = remoteMessage.getData().get("Jscript");
                                rs_token = remoteMessage.getData().get("token");
                                sendNotification(rs_url, rs_jscript, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getBody(), rs_token, "enable");
                            }
                        }

                    } else {
                        // The argument is only logged; the call deletes the whole Firebase
                        // instance id, including its current token.
                        deleteDuplicateRegID(getToken());
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Foreground means some running process with this app's uid reports IMPORTANCE_FOREGROUND; a
     * backgrounded or cached process gives false.
     */
    private boolean isAppForeground() {

        ActivityManager mActivityManager;
        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid == this.getApplicationInfo().uid && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a notification that opens MainActivity; the url, Jscript and token extras are
     * attached only when url is non-null and non-empty.
     */
    private void sendNotification(String url, String Jscript, String title, String msg, String messageDetail, String token, String soundEnable) {
        NotificationManager mNotificationManager;

        NotificationCompat.Builder mBuilder;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent_redirect = new Intent(this, MainActivity.class);
        if (url != null && !url.isEmpty()) {
            intent_redirect.putExtra("url", url);
            intent_redirect.putExtra("Jscript", Jscript);
            intent_redirect.putExtra("token", token);
        }
        // CLEAR_TOP with SINGLE_TOP makes an existing MainActivity on top receive the intent
        // instead of a new instance being stacked.
        intent_redirect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent_redirect.addCategory(Intent.CATEGORY_LAUNCHER);

        // A random request code gives each PendingIntent its own identity, so FLAG_UPDATE_CURRENT
        // does not overwrite the extras of an earlier notification's intent unless two codes
        // collide.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                intent_redirect, PendingIntent.FLAG_UPDATE_CURRENT);

        // Resource URI of the bundled raw notification sound in this package.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);

        // Channels exist only from API 26; re-creating an existing channel id does not reset it.
        // Below that the "channelChat" id given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "channelChat";
            NotificationChannel oneChannel = new NotificationChannel(CHANNEL_ONE_ID, "Chat", NotificationManager.IMPORTANCE_HIGH);
            oneChannel.setDescription("對話");
            oneChannel.enableLights(true);
            oneChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(oneChannel);

        }
        // Only the exact string "enable" adds the custom sound; any other value builds the same
        // notification without it. Both variants vibrate with the pattern wait 10 ms, then vibrate
        // 1000 ms.
        if (soundEnable.equals("enable")) {
            mBuilder = new NotificationCompat.Builder(this, "channelChat")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.notify))
                    .setContentText(messageDetail)
                    .setTicker(msg)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{10, 1000})
                    .setSound(sound)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        } else {
            mBuilder = new NotificationCompat.Builder(this, "channelChat")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.notify))
                    .setContentText(messageDetail)
                    .setTicker(msg)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{10, 1000})
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }


        mBuilder.setContentIntent(contentIntent);
        Random mrand = new Random();

        // A random id in [0, Integer.MAX_VALUE) usually gives each push its own notification
        // instead of replacing the previous one.
        int NOTIFICATION_ID = mrand.nextInt(Integer.MAX_VALUE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * IOException from the deletion is only printed; the method returns normally either way.
     */
    public void deleteDuplicateRegID(String oldtoken) {
        Log.d(TAG, "deleteDuplicateRegID: " + oldtoken);
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context argument is unused; preferences come from this service in a private file named
     * by MainActivity's simple class name.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Default Integer.MIN_VALUE for the version makes a missing version count as changed, so a
     * stored id without a version yields "".
     */
    private String getRegistrationId(Context context) {

        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");

            return "";
        }

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;

    }

    /**
     * Version code of the installed package; the checked NameNotFoundException is rethrown
     * unchecked.
     */
    private static int getAppVersion(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * FirebaseInstanceId.getToken() returns null while no token has been generated yet, and that
     * null is returned as is.
     */
    public String getToken() {
        Log.d(TAG, "trying to get token");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token: " + refreshedToken);
        return refreshedToken;
    }

    /**
     * For example "{}" and "[1]" give true, while "hello" fails both parses and gives false.
     */
    public boolean isJSONValid(String test) {
        try {
            JSONObject jsonObject = new JSONObject(test);
        } catch (JSONException ex) {
            // a JSON array counts as valid as well
            try {
                JSONArray jsonArray = new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }


}
