/*
 * Runs the site inside a full-screen WebView and links its pages to native Android features. The
 * start URL comes from an optional "url" intent extra, accepted only on the start page's host.
 * PageWebViewClient sorts each navigation. Chat and store links go to other apps, and "app:" or
 * sharer links become share intents. Facebook and Google login pages hand off to the native SDKs,
 * whose tokens are posted back into the page. Popup windows reopen as new activities, and a second
 * WebView overlays external pages under the action bar. A failed load shows a bundled error page
 * whose script calls JShandler.reload. At startup the activity registers with GCM and posts the
 * token and device details to a server.
 */
package com.evsavia.www;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.Task;
import com.evsavia.www.kbgamezone.R;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Most state is kept in fields shared by the inner clients, the JS bridge and the lifecycle
 * callbacks, so all of them touch the same views and flags on one activity instance.
 */
public class MainActivity extends AppCompatActivity {
    private WebView mainWebView;
    /**
     * Bound to R.id.exwebview by openExternalView and set back to null by closeExternalView, so
     * null means no external page is showing. onBackPressed branches on that.
     */
    private WebView externalWebView;
    private ActionBar actionBar;
    private ProgressBar progressBar;

    /**
     * Keeps registration and unregistration of registrationReceiver in step: set when it is
     * registered, cleared in onPause.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver registrationReceiver;

    AlertDialog exitDialog;

    /**
     * Pending result callback for FILECHOOSER_RESULTCODE on pre-Lollipop devices. It is cleared
     * after one delivery so a callback is never answered twice.
     */
    private ValueCallback<Uri> fileCallback;
    public ValueCallback<Uri[]> fileCallbackLollipop;

    SwipeRefreshLayout swipeRefresh;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Request codes that onActivityResult uses to tell file chooser results apart from the Google
     * sign-in result (2601) and Facebook results.
     */
    private static final int FILECHOOSER_RESULTCODE = 1188;
    private static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 100;

    /**
     * Checked before the first load and before every intercepted navigation, so offline taps are
     * consumed with a toast.
     */
    NetworkChecker networkChecker = new NetworkChecker(this);
    /**
     * getStartUrl sets this to false and the first onPageFinished sets it back to true.
     * onPageStarted only brings the progress bar to the front once the first page has finished.
     */
    boolean loadingFlag = true;
    AtomicInteger requestCounter = new AtomicInteger();

    // url of the page that failed to load, reloaded from the error page
    String failingUrl;

    /**
     * Exposed to page scripts as "JShandler". Its methods are called on a WebView background
     * thread rather than the UI thread, which is why reload posts its work with runOnUiThread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void share(final String email) {
            // An empty address sends nothing. regId is whatever registerGcm has stored so far, and
            // may be null if registration has not finished.
            if (email.length() > 0) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getString(R.string.posturl2));
                try {

                    List<NameValuePair> parameters = new ArrayList<>();
                    parameters.add(new BasicNameValuePair("regid", regId));
                    parameters.add(new BasicNameValuePair("mail", email));
                    parameters.add(new BasicNameValuePair("storeid",getString(R.string.storeid)));
                    httppost.setEntity(new UrlEncodedFormEntity(parameters));
                    // The response is ignored. Protocol and I/O failures are only logged to
                    // Crashlytics and Logcat, so the page gets no signal of success.
                    httpclient.execute(httppost);
                } catch (ClientProtocolException e) {
                    Crashlytics.logException(e);
                    Log.i("ShopApp", "ERROR: " + e);
                }
                catch (IOException e) {
                    Crashlytics.logException(e);
                    Log.i("ShopApp", "ERROR: " + e);
                }
                finally {
                    // Runs on every path, including after an exception, so the client's
                    // connections are always released.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }

        @JavascriptInterface
        public void reload() {
            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Retries the URL saved by onReceivedError. WebView calls must happen on the
                    // UI thread, hence the posted Runnable.
                    mainWebView.loadUrl(failingUrl);
                }
            });
        }
    }

    /**
     * Registers the registration-complete receiver.
     */
    private void registerRegistrationReceiver() {
        // Idempotent: onCreate and onResume both call this, and the flag stops a second
        // registration of the same receiver.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                    new IntentFilter("registrationComplete"));
            receiverRegistered = true;
        }
    }

    /**
     * Side effect: resets loadingFlag to false, marking the next load as the initial one. Example
     * traces: with no extras the result is the start URL plus "?device=android". Extras with an
     * off-site "url" are rejected, and extras without "url" give null. Both fall back to the
     * default. An accepted extra is used as is, without the device marker added.
     */
    private String getStartUrl() {
        String url;
        Bundle extras = getIntent().getExtras();
        loadingFlag = false;
        String defaultUrl = getString(R.string.url);
        if (extras != null) {
            url = extras.getString("url");
        } else {
            url = defaultUrl + "?device=android";
        }
        if (url != null && !isSiteUrl(url, defaultUrl)) {
            url = null;
        }
        // extras without a "url" entry on the start page's site fall back to the start page
        if (url == null) {
            url = defaultUrl + "?device=android";
        }
        return url;
    }

    private boolean isSiteUrl(String url, String defaultUrl) {
        Uri candidate = Uri.parse(url);
        String scheme = candidate.getScheme();
        String siteHost = Uri.parse(defaultUrl).getHost();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && siteHost != null
                && siteHost.equalsIgnoreCase(candidate.getHost());
    }

    private class PageWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            boolean processed = true;
            if (networkChecker.isNetworkAvailable()) {
                Log.i("ShopApp", "shouldOverrideUrlLoading==" + url);
                if (url.contains("m.me/exampleshop")) {
                    // The fixed id is appended as the last path segment of the messenger URI, and
                    // the result goes to any app that can view it.
                    Uri parsedUri = Uri.parse("fb-messenger://user/");
                    parsedUri = ContentUris.withAppendedId(parsedUri, Long.parseLong("10000000000"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                    // startOtherApp swallows ActivityNotFoundException, so a missing target app
                    // only leaves a log line and the page stays where it was.
                    startOtherApp(intent);
                }else if (url.contains("fb-messenger://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startOtherApp(intent);
                }else if (url.contains("whatsapp://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startOtherApp(intent);
                }else if (url.contains("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startOtherApp(intent);
                }else if (url.contains("app:")) {
                    Log.i("ShopApp", "before appUrl==" + url);
                    String appUrl = url.substring(4);
                    Log.i("ShopApp", "appUrl==" + appUrl);
                    if (appUrl.contains("extshare")) {
                        shareCurrentPage();
                    } else {
                        shareToFacebook(appUrl);
                    }
                }else if (handleSharerUrl(url)) {
                    Log.i("ShopApp", "shouldOverrideUrlLoading(TRUE)");
                }else if ((url.contains("facebook.com") && url.contains("login.php"))
                        || (url.contains("facebook.com") && url.contains("dialog/oauth"))) {
                    Log.i("ShopApp", "is FB login(TRUE)");
                    // Login runs in the native SDK instead of the web form. The result reaches
                    // callbackManager through onActivityResult, and the onSuccess set up in
                    // onCreate posts the access token back into mainWebView.
                    facebookLogin();
                } else if ((url.contains("google.com") && url.contains("oauth2"))) {
                    Log.i("ShopApp", "is Google login(TRUE)");
                    // The sign-in intent returns with request code 2601, which onActivityResult
                    // passes to handleSignInResult.
                    googleLogin();
                } else if ((url.contains("product_info.php")) && (!url.contains("device=android"))) {
                    Log.i("ShopApp", "URL not contains android:" + url);
                    // Appending assumes the URL already has a query string:
                    // "product_info.php?id=5" becomes "product_info.php?id=5&device=android". The
                    // new URL contains the marker, so it is not rewritten again when it comes back
                    // through this method.
                    view.loadUrl(url + "&device=android");
                    processed = true;
                }else{
                    Log.i("ShopApp", "URL IS:" + url);
                    view.loadUrl(url);
                    processed = false;
                }
            }else{
                // Offline navigation is consumed, so the current page stays on screen instead of
                // turning into a WebView error.
                Toast.makeText(getApplicationContext(), "No Internet Connection !", Toast.LENGTH_SHORT).show();
                processed = true;
            }
            return processed;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Before the first page finishes, the bar is not raised above the content. Either way
            // it ends up visible on the next line.
            if (loadingFlag){
                progressBar.bringToFront();
            }else{
                progressBar.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);
            // The progress bar takes over from the pull-to-refresh spinner once a load has
            // actually started.
            if (swipeRefresh.isRefreshing()){
                swipeRefresh.setRefreshing(false);
            }
            Log.i("ShopApp","URL ONPAGESTART:===" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("ShopApp","ERROR RECEIVED CODE:===" + errorCode);
            // Saved on the activity so JsBridge.reload can retry the same URL from the bundled
            // error page.
            MainActivity.this.failingUrl = failingUrl;
            mainWebView.loadUrl("file:///android_asset/html/error.html");
        }

        @Override
        public void onPageFinished(WebView view, String url){
            // After the first page finishes, later loads raise the progress bar above the content
            // in onPageStarted.
            if (!loadingFlag){
                loadingFlag = true;
            }
            progressBar.setVisibility(View.GONE);
            // stopping swipe refresh
            swipeRefresh.setRefreshing(false);
            // Shows the WebView again after any load, including the bundled error page.
            findViewById(R.id.webView).setVisibility(View.VISIBLE);
            // Flushes cookies to storage so login sessions survive a restart. This relies on
            // CookieSyncManager.createInstance having run in onCreate, since getInstance fails
            // before that.
            CookieSyncManager.getInstance().sync();
            Log.i("ShopApp","URL ONPAGEFINISHED:===" + url);
        }
    }

    private class FileChromeClient extends WebChromeClient{

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            final WebView newWebView = new WebView(activityContext);
            newWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView popupView, String url, Bitmap favicon) {
                    // popup page attempts to redirect to an url, make a new mainActivity, and relay url
                    Intent new_intent = new Intent(activityContext, MainActivity.class);
                    new_intent.putExtra("url", url);
                    startActivity(new_intent);
                    newWebView.destroy();
                }
            });
            WebView.WebViewTransport newWebViewTransport = (WebView.WebViewTransport)resultMsg.obj;
            newWebViewTransport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        //Lollipop 5.0+
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.i("ShopApp","onShowFileChooser");
            // Double check that we don't have any existing callbacks
            if (fileCallbackLollipop != null) {
                fileCallbackLollipop.onReceiveValue(null);
                fileCallbackLollipop = null;
            }
            fileCallbackLollipop = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            // The result returns in onActivityResult under FILECHOOSER_RESULTCODE_FOR_ANDROID_5.
            // If no app can pick files, the callback is dropped and false tells WebView the
            // chooser was not shown.
            try {
                startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
            } catch (ActivityNotFoundException e) {
                fileCallbackLollipop = null;
                return false;
            }
            return true;
        }
    }

    /**
     * Field initializers run after the superclass constructor, so this already refers to the
     * activity. It is used as the Context where an inner class needs one.
     */
    Context activityContext = this;
    CallbackManager callbackManager;

    CookieManager cookieManager;

    GoogleSignInClient googleSignInClient;
    /**
     * getResult throws ApiException on any sign-in failure, and that path only logs the status. On
     * success the Google ID token is posted as a form body "token=…" to one of two endpoints.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String urlParams = "token=" + account.getIdToken();

            String url;
            // The current page picks the endpoint: a URL containing "create_account.php" posts to
            // the create-account handler, and any other page posts to the login handler.
            if (mainWebView.getUrl().contains("create_account.php")){
                url="https://www.shop.example/m/create_account.php?action=process&google=1";}
            else{
                url="https://www.shop.example/m/login.php?action1=process&google=1";
            }
            mainWebView.postUrl(url,urlParams.getBytes());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("ShopApp", "signInResult:failed code=" + e.getStatusCode());
            Log.w("ShopApp", "signInResult:failed message=" + e.getLocalizedMessage());
            Log.w("ShopApp", "signInResult:failed message=" + e.getStatusMessage());
        }
    }

    String regId;
    /**
     * Called from registerGcm's doInBackground, so the blocking HTTP call runs off the UI thread.
     * An empty token sends nothing. The body carries the token, the store id, the Android release
     * and the Build fields listed below under single-letter keys.
     */
    private void sendRegistrationToServer(String token) {
        Log.i("ShopApp",token + "ready to send");
        if (token.length() > 0) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(getString(R.string.posturl));
            try {

                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("regid", token));
                parameters.add(new BasicNameValuePair("storeid",getString(R.string.storeid)));
                parameters.add(new BasicNameValuePair("api", Build.VERSION.RELEASE));

                parameters.add(new BasicNameValuePair("a", Build.BOARD));
                parameters.add(new BasicNameValuePair("b", Build.BOOTLOADER));
                parameters.add(new BasicNameValuePair("c", Build.BRAND));
                parameters.add(new BasicNameValuePair("d", Build.CPU_ABI));
                parameters.add(new BasicNameValuePair("e", Build.CPU_ABI2));
                parameters.add(new BasicNameValuePair("f", Build.DEVICE));
                parameters.add(new BasicNameValuePair("g", Build.DISPLAY));
                parameters.add(new BasicNameValuePair("h", Build.FINGERPRINT));
                parameters.add(new BasicNameValuePair("i", Build.HARDWARE));
                parameters.add(new BasicNameValuePair("j", Build.HOST));
                parameters.add(new BasicNameValuePair("k", Build.ID));
                parameters.add(new BasicNameValuePair("l", Build.MANUFACTURER));
                parameters.add(new BasicNameValuePair("m", Build.MODEL));
                parameters.add(new BasicNameValuePair("n", Build.PRODUCT));
                parameters.add(new BasicNameValuePair("o", Build.SERIAL));
                parameters.add(new BasicNameValuePair("p", Build.TYPE));
                parameters.add(new BasicNameValuePair("q", Build.USER));

                httppost.setEntity(new UrlEncodedFormEntity(parameters));

                HttpResponse response=httpclient.execute(httppost);
                // Only the status code is logged. A non-success status is not retried or reported
                // further.
                Log.i("ShopApp","response_" + response.getStatusLine().getStatusCode());
            } catch (ClientProtocolException e) {
                Crashlytics.logException(e);
                Log.i("ShopApp", "ERROR");
            }
            catch (IOException e) {
                Crashlytics.logException(e);
                Log.i("ShopApp", "ERROR");
            }
            finally {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    Context context;
    GoogleCloudMessaging gcm;
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns false both when the user can fix Play Services through the shown dialog (request
        // code 9000) and when the device cannot be fixed. In the second case the activity is also
        // finished.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("ShopApp", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    boolean registeredWithGcm = false;
    private void registerGcm() {
        // gcm.register blocks, so registration runs in an AsyncTask. onCreate already sets gcm, so
        // the lazy getInstance here only runs if that did not happen.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Stores the id in the shared regId field, which JsBridge.share later reads,
                    // and then posts it to the server on the same background thread.
                    regId = gcm.register(getString(R.string.senderid));

                    msg = regId;
                    Log.i("ShopApp","MY REGID::"+regId);

                    sendRegistrationToServer(regId);

                } catch (IOException ex) {
                    // On failure, msg carries the error text instead of an id. onPostExecute
                    // passes either value on unchanged.
                    msg = ex.getMessage();
                    Log.i("ShopApp","ERROR-msg::" +msg);
                    Crashlytics.logException(ex);
                }
                return msg;

            }

            protected void onRegIdReceived(String regId) {

            }

            @Override
            protected void onPostExecute(String msg) {
                onRegIdReceived(msg);
            }
        }.execute(null, null, null);

    }

    /**
     * Shared launcher for the intercepted scheme links. When no installed app handles the intent
     * it logs the URI instead of crashing.
     */
    private void startOtherApp(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i("ShopApp", "No app opens " + intent.getData());
        }
    }

    private void facebookLogin() {
        // Requests read permissions for profile and email. The login result comes back through
        // callbackManager in onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void googleLogin() {
        googleSignInClient.signOut();
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // 2601 is the request code onActivityResult checks before calling handleSignInResult.
        startActivityForResult(signInIntent, 2601);
    }

    private void shareCurrentPage() {
        String webUrl = mainWebView.getUrl();
        String shareUrl = webUrl.replaceFirst("/m/", "/");
        shareUrl = shareUrl.replace("&device=android", "");

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(sharingIntent, "Share to"));
    }

    /**
     * Shares the desktop form of the current page, not the argument. The Facebook app is used when
     * a package name starting with "com.facebook.katana" can receive plain-text shares. Without
     * that app, the given URL opens in the external overlay WebView instead. Unlike
     * shareCurrentPage, any "&device=android" marker stays in the shared text.
     */
    private void shareToFacebook(String url) {

        String urlReplaced = url.replace("https://www.facebook.com/sharer.php?u=","");
        String webUrl = mainWebView.getUrl();
        String shareUrl = webUrl.replaceFirst("/m/", "/");

        Log.i("ShopApp","URL AFTER:" + urlReplaced);
        Log.i("ShopApp","webUrl:" + webUrl);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);

        boolean facebookAppFound = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                sharingIntent.setPackage(info.activityInfo.packageName);
                facebookAppFound = true;
                break;
            }
        }

        if (facebookAppFound) {
            Log.i("ShopApp","USE FB APP TO SHARE");
            startActivity(sharingIntent);
        }else{
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlReplaced;
            Log.i("ShopApp","buildExternalView(url)" + "::" + url);
            openExternalView(url);
        }
    }

    private boolean handleSharerUrl(String url){
        boolean processed = false;
        if (url.contains("/sharer")) {
            processed = true;
            String shareUrl = url;
            try {
                // The decoded value only reaches the log. Whatever the sharer URL points at, the
                // chooser always shares the current page.
                shareUrl = URLDecoder.decode(url, "UTF-8");
                Log.i("ShopApp","after decode="+shareUrl);
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.i("ShopApp", "Error:  Unsupported encoding exception on " + e);
            }
            shareCurrentPage();
            return processed;
        }
        return processed;
    }

    /**
     * closeExternalView nulls the field, so the view is looked up and given a fresh client each
     * time the overlay opens. Later calls while it is open only load the new URL.
     */
    private void openExternalView(String url){
        if (externalWebView == null) {
            externalWebView = findViewById(R.id.exwebview);
            externalWebView.getSettings().setJavaScriptEnabled(true);
            externalWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon){
                    Log.i("ShopApp", "EX URL ONPAGESTART:===" + url);
                    // closeExternalView loads about:blank before hiding the view. Skipping it here
                    // stops that blank load from bringing the overlay back to the front.
                    if (!url.contains("about:blank")) {
                        view.bringToFront();
                        view.setVisibility(View.VISIBLE);
                        actionBar.show();

                        progressBar.bringToFront();
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The action bar works as the overlay's title bar, showing the loaded page's
                    // title.
                    actionBar.setTitle(view.getTitle());

                    if (!loadingFlag){
                        loadingFlag = true;
                    }
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i("ShopApp", "shouldOverrideUrlLoading(?)" + url);
                    // Reaching Facebook's close_popup page ends the dialog. The main page is
                    // reloaded so it reflects what the dialog changed, and then the overlay is
                    // closed.
                    if (url.contains("facebook.com") && url.contains("close_popup.php")) {
                        Log.i("ShopApp","close external view");
                        mainWebView.reload();
                        closeExternalView();
                        return true;
                    }else{
                        return false;
                    }
                }
            });
        }
        externalWebView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Setup order matters. Views and the start URL come first, then WebView settings, the
        // login SDKs, the JS bridge, the clients and cookies. The first load and GCM registration
        // happen last, and only when the network is available.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The bar stays hidden until the external overlay shows it. Its Up arrow then works as
            // the overlay's close button through onOptionsItemSelected.
            actionBar.hide();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true); // Enable the Up button
            // 0xFFFFFF has a zero alpha byte, so this drawable is fully transparent.
            actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_black);
        }

        // SwipeRefreshLayout
        swipeRefresh = findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                mainWebView.reload();
            }
        });
        // The spinner starts off. onPageStarted and onPageFinished clear it again after a
        // pull-to-refresh reload.
        swipeRefresh.setRefreshing(false);
        progressBar = findViewById(R.id.progressBar1);

        // Called before the WebView is set up, so loadingFlag is already false when the first
        // onPageStarted fires.
        final String url = getStartUrl();
        Log.i("ShopApp", "load first time::" + url);
        mainWebView = findViewById(R.id.webView);

        // Gets preference for the webview
        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Log.i("ShopApp","user cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.i("ShopApp","FacebookException");
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("ShopApp","loginResult");
                Log.i("ShopApp", "loginResultgetAccessToken received");

                // The Facebook access token is posted as a form body to the site's app-login
                // callback, so the session cookie is set inside mainWebView.
                String urlParams = "accessToken=" + loginResult.getAccessToken().getToken();

                String url="https://fb.shop.example/callback_login_app.php";
                mainWebView.postUrl(url,urlParams.getBytes());
            }
        });
        // The ID token is requested because handleSignInResult posts it to the site, not just the
        // account's email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Android 5.0, http subresources on https pages are blocked. Older versions have
            // no such setting.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // this allow js function to send back string
        mainWebView.addJavascriptInterface(new JsBridge(), "JShandler");

        mainWebView.setWebViewClient(new PageWebViewClient());
        mainWebView.setWebChromeClient(new FileChromeClient()); // handles popup windows and file choosing

        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Remote inspection of WebView content is switched on only when the app is built
        // debuggable, and only on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true); //inspect elements of webview in debug builds

        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Reads a boolean preference that defaults to false when absent. The result is
                // only logged.
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                if(sentToken){
                    Log.i("ShopApp","Token sent");
                }else{
                    Log.i("ShopApp","Token not send");
                }
            }
        };
        registerRegistrationReceiver();

        // When offline nothing is loaded and GCM registration is skipped until the activity is
        // created again.
        if (networkChecker.isNetworkAvailable()) { //if have internet or not
            mainWebView.loadUrl(url);
            if (checkPlayServices()) {
                if (!registeredWithGcm) {
                    gcm = GoogleCloudMessaging.getInstance(this);
                    registerGcm();
                    // Registration runs twice: once through the in-activity AsyncTask and once
                    // through RegistrationIntentService.
                    Intent intent = new Intent(this, RegistrationIntentService.class);
                    startService(intent);
                }
            }else{
                Log.i("ShopApp", "No valid Google Play Services APK found.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are checked in turn, and the Facebook callbackManager always sees every
        // result afterwards. The exception is the early returns below, which skip it and super
        // when a chooser result has no pending callback.
        if (requestCode == 2601) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        // for Lollipop, all in one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
                if (null == fileCallbackLollipop) return;
                // parseResult gives null on cancel, and the callback is cleared so the next
                // chooser can start.
                fileCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileCallbackLollipop = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == fileCallback) return;
            // Cancelled or empty results hand null to the page, which ends the pending upload.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data); //facebook integration
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With no overlay, Back walks the main WebView's history and asks before leaving at its
        // first page.
        if (externalWebView == null) {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();
            } else {
                showExitDialog(); //exit back if on first page
            }
        } else {
            if (externalWebView.canGoBack()) {
                // The same overlay view is reused across openings, and each close leaves an
                // about:blank entry in its history. Stepping back onto that entry means this
                // session's first page is reached, so the overlay closes instead. The index is at
                // least 0 because canGoBack was true.
                WebBackForwardList backForwardList = externalWebView.copyBackForwardList();
                int index = backForwardList.getCurrentIndex() - 1;
                String item = backForwardList.getItemAtIndex(index).getUrl();
                if (!item.equals("about:blank")) {
                    externalWebView.goBack();
                } else {
                    closeExternalView();
                }
            } else {
                closeExternalView();
            }
        }
    }

    private void closeExternalView() {
        // Loading about:blank stops the current page and leaves the history marker that
        // onBackPressed looks for. externalWebView must be non-null here.
        externalWebView.loadUrl("about:blank");
        externalWebView.setVisibility(View.GONE);
        // Nulling the field returns Back handling to the main WebView and makes the next
        // openExternalView set the view up again.
        externalWebView = null;
        if (actionBar != null) {
            actionBar.hide();
        }
        mainWebView.bringToFront();
    }

    public void showExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so Back or an outside tap never dismisses it. "Cancel"
        // only closes the dialog and "Exit" finishes the activity.
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle("Exit");
        builder.setMessage("Are you sure you want to exit?");
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        Log.i("ShopApp","ITEM: "+item);
        switch (item.getItemId()) {
            case android.R.id.home: // Press Back Icon
                Log.i("ShopApp","HOME CLICKED");
                // The Up arrow is only shown while the overlay is visible, so here it closes the
                // overlay rather than navigating up.
                closeExternalView();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unregister the registration receiver.
     */
    @Override
    protected void onPause() {
        Log.i("ShopApp", "onPause.");
        // Clearing the flag lets onResume register the receiver again. mainWebView is also paused
        // so it stops its work while the activity is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        receiverRegistered = false;
        super.onPause();
        mainWebView.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("ShopApp", "onResume.");
        mainWebView.onResume();
        super.onResume();
        registerRegistrationReceiver();
    }

    /**
     * Set the swiperefresh, only refresh when webview is at top
     */
    @Override
    public void onStart(){
        super.onStart();
        // Pull-to-refresh is enabled only while the page is scrolled to the top, so a downward
        // drag lower in the page scrolls it instead of reloading. A new listener is added on each
        // start and removed in onStop, which keeps the two in balance.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mainWebView.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        };
        swipeRefresh.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    /**
     * Remove swiperefresh onscroll listener
     */
    @Override
    public void onStop(){
        swipeRefresh.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }

}
