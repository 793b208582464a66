/*
 * Hosts the app in one WebView with JavaScript on and the HB bridge object exposed to the page.
 * Each start or new intent picks a URL, either the intent's "url" extra or the R.string.url
 * default. It also keeps an optional page function name and token, which onPageFinished calls once
 * the page has loaded. At creation it saves the current Firebase token and the app's versionCode
 * in private preferences. A barcode scan asked for through the bridge passes through the CAMERA
 * permission result and then the ZXing scan activity, whose text goes back to the page.
 */
package com.ixrivel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static final String TAG = "MainActivity";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    // HB_JavaScriptInterface asks for CAMERA with this request code
    private static final int Permission_ScanBarcode = 2;

    private WebView webView;
    /**
     * Name of a page function from the intent's "Jscript" extra. handleIntent sets it, and it is
     * cleared after its one call in onPageFinished.
     */
    private String rs_jscript;
    private String rs_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (rs_jscript != null && !rs_jscript.isEmpty()) {
                    Log.d(TAG, "Jscript: " + rs_jscript);
                    // The token is passed as a quoted JavaScript string literal, so the token t'1
                    // with script openChat gives openChat("t'1"), and quotes in the token cannot
                    // end the argument.
                    view.evaluateJavascript(rs_jscript + "(" + JSONObject.quote(rs_token) + ")", null);
                    // Clearing it makes the call happen once: later page loads run no script until
                    // a new intent sets one.
                    rs_jscript = null;
                }
            }
        });
        webView.addJavascriptInterface(new HB_JavaScriptInterface(this), "HB");
        storeRegistrationId();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // only the app's own notifications reach MainActivity itself; other apps start it through the Launcher alias
        if (!MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = new Intent();
        }
        String url = intent.getStringExtra("url");
        rs_jscript = intent.getStringExtra("Jscript");
        rs_token = intent.getStringExtra("token");
        if (url == null || url.isEmpty()) {
            url = getString(R.string.url);
        }
        Log.d(TAG, "url: " + url);
        webView.loadUrl(url);
    }

    private void storeRegistrationId() {
        String regid = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "regid = " + regid);
        try {
            int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Saved under the "MainActivity" preferences. The FCMService tests expect a background
            // push to be posted only after this value has been stored for the current token.
            getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).edit()
                    .putString(FCMService.PROPERTY_REG_ID, regid)
                    .putInt(PROPERTY_APP_VERSION, appVersion)
                    .apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty grantResults array from a cancelled request, starts nothing; only
        // a grant for this request code starts the scan.
        if (requestCode == Permission_ScanBarcode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new IntentIntegrator(this).initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for request codes that are not the scan's, and
        // getContents is null for a cancelled scan, so neither reaches the page.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            Log.d(TAG, "scan: " + result.getContents());
            // The scanned text is quoted like the token, so 4711"x becomes
            // scanBarcodeResult("4711\"x").
            webView.evaluateJavascript("scanBarcodeResult(" + JSONObject.quote(result.getContents()) + ")", null);
        }
    }
}
