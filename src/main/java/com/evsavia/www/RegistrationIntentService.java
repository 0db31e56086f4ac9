/*
 * Gets a GCM registration token for the sender id held in string resources and posts it to the
 * server URL from resources, together with the store id and many Build fields. An HTTP 200 reply
 * stores sentTokenToServer as true in the default shared preferences. Any other status, or a
 * failure while getting the token, stores false. After every attempt a local
 * "registrationComplete" broadcast is sent so listeners inside the app can react. onHandleIntent
 * runs on the IntentService worker thread, so the blocking token and network calls stay off the
 * main thread.
 */
package com.evsavia.www;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.evsavia.www.kbgamezone.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This {@code IntentService} does the actual handling of the GCM token.
 */
public class RegistrationIntentService extends IntentService {

  private static final String TAG = "RegIntentService";
  private static final String[] topics = {"global"};

  public RegistrationIntentService() {
    // TAG also becomes the name of the worker thread.
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    try {
      InstanceID instanceID = InstanceID.getInstance(this);
      // Blocks until the token arrives, using the "GCM" scope, and throws on failure, which jumps
      // to the catch below.
      String token = instanceID.getToken(getString(R.string.senderid),
          "GCM", null);
      Log.i(TAG, "GCM Registration Token received");

      sendRegistrationToServer(token);
    } catch (Exception e) {
      // Catches every exception from the fetch or the post, so the broadcast below is always sent.
      Log.d(TAG, "Failed to complete token refresh", e);
      // Mark the token as not sent so the server update is not considered done.
      sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
    }

    // Notify listeners that registration has completed.
    Intent registrationComplete = new Intent("registrationComplete");
    // Sent whether or not registration succeeded, so receivers must read sentTokenToServer to
    // learn the outcome.
    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
  }

  /**
   * Sends the registration token together with device details to the server.
   *
   * @param token The new token.
   */
  private void sendRegistrationToServer(String token) {
    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // An empty token skips the request and leaves the stored flag unchanged.
    if (token.length() > 0) {
      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost(getString(R.string.posturl));
      try {      // Add your data
        // Form fields: regid is the token, storeid comes from resources and api is the OS release.
        // Keys a to q each carry one Build field in the order listed, so the server has to rely on
        // the same order.
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("regid", token));
        nameValuePairs.add(new BasicNameValuePair("storeid", getString(R.string.storeid)));
        nameValuePairs.add(new BasicNameValuePair("api", Build.VERSION.RELEASE));
        nameValuePairs.add(new BasicNameValuePair("a", android.os.Build.BOARD));
        nameValuePairs.add(new BasicNameValuePair("b", android.os.Build.BOOTLOADER));
        nameValuePairs.add(new BasicNameValuePair("c", android.os.Build.BRAND));
        nameValuePairs.add(new BasicNameValuePair("d", android.os.Build.CPU_ABI));
        nameValuePairs.add(new BasicNameValuePair("e", android.os.Build.CPU_ABI2));
        nameValuePairs.add(new BasicNameValuePair("f", android.os.Build.DEVICE));
        nameValuePairs.add(new BasicNameValuePair("g", android.os.Build.DISPLAY));
        nameValuePairs.add(new BasicNameValuePair("h", android.os.Build.FINGERPRINT));
        nameValuePairs.add(new BasicNameValuePair("i", android.os.Build.HARDWARE));
        nameValuePairs.add(new BasicNameValuePair("j", android.os.Build.HOST));
        nameValuePairs.add(new BasicNameValuePair("k", android.os.Build.ID));
        nameValuePairs.add(new BasicNameValuePair("l", android.os.Build.MANUFACTURER));
        nameValuePairs.add(new BasicNameValuePair("m", android.os.Build.MODEL));
        nameValuePairs.add(new BasicNameValuePair("n", android.os.Build.PRODUCT));
        nameValuePairs.add(new BasicNameValuePair("o", android.os.Build.SERIAL));
        nameValuePairs.add(new BasicNameValuePair("p", android.os.Build.TYPE));
        nameValuePairs.add(new BasicNameValuePair("q", android.os.Build.USER));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // Execute HTTP Post Request
        HttpResponse response = httpclient.execute(httppost);
        int status = response.getStatusLine().getStatusCode();
        // Only exactly 200 counts as success; any other status, including other 2xx codes, records
        // false.
        if (status == 200) {
          Log.i(TAG, "RESPONSE 200");
          sharedpreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } else {
          sharedpreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
      } catch (ClientProtocolException e) {
        Crashlytics.logException(e);
        Log.i(TAG, "ERROR");
      } catch (IOException e) {
        Crashlytics.logException(e);
        Log.i(TAG, "ERROR");
      } finally {
        // Each call makes its own client, so shutting down its connection manager releases all of
        // its connections.
        httpclient.getConnectionManager().shutdown();
      }
    }
  }
}
