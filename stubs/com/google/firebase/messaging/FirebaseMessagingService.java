// Stand-in for Firebase's FirebaseMessagingService, which can't be had here: a Service whose
// onMessageReceived the push service (here, a test) calls with each message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
