/*
 * Robolectric tests that drive MainActivity through its lifecycle and its HB bridge, reading
 * results from the shadow WebView and shadow Activity. They cover the default start with its
 * stored registration and notification taps with their deferred script call. They also cover the
 * barcode flow through permission and scan result, and the bridge's sound, share and video
 * actions. Each test calls start first, which sets the fields the helpers read.
 */
package com.ixrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String CAMERA = android.Manifest.permission.CAMERA;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * setup() takes the activity through create, start and resume. The WebView is the first child
     * of the content frame because MainActivity sets it as the whole content view.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * Fetches the object MainActivity registered under the name HB, the same one page scripts
     * call.
     */
    private HB_JavaScriptInterface bridge() {
        return (HB_JavaScriptInterface) web().getJavascriptInterface("HB");
    }

    /**
     * Builds an intent like the one a notification tap sends. It is aimed at MainActivity's own
     * class, so handleIntent keeps its extras.
     */
    private static Intent notificationTap(String url, String jscript, String token) {
        return new Intent().setClassName("com.ixrivel", MainActivity.class.getName())
                .putExtra("url", url).putExtra("Jscript", jscript).putExtra("token", token)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Test
    public void startShowsTheSiteWithTheBridgeAndStoresTheRegistration() {
        start(null);
        // With no url extra the R.string.url value is loaded; the stored appVersion 1 is the test
        // build's versionCode.
        assertEquals("http://localhost:8080/", web().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge() != null);
        SharedPreferences prefs = activity.getSharedPreferences("MainActivity", Activity.MODE_PRIVATE);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString(FCMService.PROPERTY_REG_ID, null));
        assertEquals(1, prefs.getInt("appVersion", 0));
    }

    @Test
    public void notificationTapLoadsItsUrlThenCallsItsScriptWithTheToken() {
        start(notificationTap("http://localhost:8080/chat", "openChat", "t'1"));
        assertEquals("http://localhost:8080/chat", web().getLastLoadedUrl());
        // Nothing runs at load time: the script waits for onPageFinished, and the apostrophe in
        // t'1 survives quoting.
        assertNull(web().getLastEvaluatedJavascript());
        web().getWebViewClient().onPageFinished(webView, "http://localhost:8080/chat");
        assertEquals("openChat(\"t'1\")", web().getLastEvaluatedJavascript());

        // newIntent goes through onNewIntent, which replaces both the URL and the pending script.
        controller.newIntent(notificationTap("http://localhost:8080/order", "openOrder", "t2"));
        assertEquals("http://localhost:8080/order", web().getLastLoadedUrl());
        web().getWebViewClient().onPageFinished(webView, "http://localhost:8080/order");
        assertEquals("openOrder(\"t2\")", web().getLastEvaluatedJavascript());

        // Retargeting the intent to the Launcher alias makes handleIntent drop its extras. The
        // default URL loads instead of port 9, and onPageFinished evaluates nothing, so the last
        // script stays openOrder.
        controller.newIntent(notificationTap("http://localhost:9/", "openAny", "t3").setClassName(activity, "com.ixrivel.Launcher"));
        assertEquals("http://localhost:8080/", web().getLastLoadedUrl());
        web().getWebViewClient().onPageFinished(webView, "http://localhost:8080/");
        assertEquals("openOrder(\"t2\")", web().getLastEvaluatedJavascript());
    }

    @Test
    public void scanAsksForTheCameraAndHandsTheResultToThePage() {
        start(null);
        ShadowActivity shadow = shadowOf(activity);
        // Without CAMERA the bridge asks for it with request code 2. Robolectric records that
        // request as a started activity, which the next line consumes.
        bridge().scanBarcode();
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());

        // A denial starts no scan, so no further activity is queued.
        activity.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivityForResult());

        activity.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // A cancelled scan has no contents, so the page is not called. A result containing a
        // double quote then arrives escaped inside the string literal.
        shadow.receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(web().getLastEvaluatedJavascript());
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711\"x"));
        assertEquals("scanBarcodeResult(\"4711\\\"x\")", web().getLastEvaluatedJavascript());
    }

    @Test
    public void scanStartsAtOnceWithTheCamera() {
        start(null);
        // With CAMERA already granted, the bridge skips the request and starts the ZXing scan
        // directly.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        bridge().scanBarcode();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("com.google.zxing.client.android.SCAN",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void bridgePlaysTheNotificationSound() {
        start(null);
        Uri sound = Uri.parse("android.resource://com.ixrivel/" + R.raw.notification);
        // ShadowMediaPlayer plays only data sources with registered media info, so the
        // notification resource URI is registered first. The create listener captures the new
        // player's shadow for the checks.
        DataSource source = DataSource.toDataSource(activity, sound);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        bridge().playInAppNotificationSound();
        assertEquals(source, player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    @Test
    public void bridgeSharesTheMessageAndUrl() {
        start(null);
        // The shared text is the message, a space, then the URL, sent as ACTION_SEND wrapped in a
        // chooser.
        bridge().androidShare("http://localhost:8080/item", "Look");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look http://localhost:8080/item", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bridgeViewsTheVideo() {
        start(null);
        // The video opens through ACTION_VIEW with the URL as its data, leaving the choice of
        // player to the system.
        bridge().playVideo("http://localhost:8080/v.mp4");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://localhost:8080/v.mp4"), view.getData());
    }
}
