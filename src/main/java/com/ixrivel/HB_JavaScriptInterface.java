/*
 * Methods exposed to JavaScript in a WebView through @JavascriptInterface, each acting on the
 * Activity given to the constructor: playing the notification sound, sharing text, starting a
 * barcode scan and opening a URI in another app.
 */
package com.ixrivel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;

import com.google.zxing.integration.android.IntentIntegrator;

public class HB_JavaScriptInterface {

    private Activity activity;
    /**
     * Request code passed with the camera permission request; the activity's permission result
     * callback receives it back.
     */
    private int Permission_ScanBarcode = 2;
    /** Instantiate the interface and set the context */
    public HB_JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void playInAppNotificationSound(){
        Uri sound = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.notification);
        MediaPlayer mp = MediaPlayer.create(activity,sound);
        // Starts playback of the music from the beginning
        mp.setLooping(false);
        // Releases the player once playback ends, so repeated calls do not keep finished players
        // alive.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }
    @JavascriptInterface
    public void androidShare(String url,String message){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Text is message, a space, then url; message "Hi" and url "x" give "Hi x".
        sendIntent.putExtra(Intent.EXTRA_TEXT, message + " " + url);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    @JavascriptInterface
    public void scanBarcode(){
        // On API 23+ without camera permission the call only requests it; no scan starts during
        // that call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(activity,
                android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA},Permission_ScanBarcode);
        }else{
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
            scanIntegrator.initiateScan();
        }

    }

    @JavascriptInterface
    public void playVideo(String uri){
            // Hands any URI string to the system as ACTION_VIEW, which chooses the app that opens
            // it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(uri)));
    }
}
