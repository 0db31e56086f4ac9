/*
 * Tests how MainActivity signs users in and uploads files. A sign-in link starts an activity for
 * result, and the test answers it as the Facebook or Google sign-in would; a successful answer
 * makes the web view POST the token to the shop, which the PostingWebView shadow records instead
 * of sending. Failures are checked through the ShopApp log lines that shopLog collects, and file
 * choosers are driven through the chrome client, with DeviceFileChooserParams supplying the result
 * parsing.
 */
package com.evsavia.www;

import static com.evsavia.www.MainActivityTest.client;
import static com.evsavia.www.MainActivityTest.open;
import static com.evsavia.www.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SignInTest.PostingWebView.class, SignInTest.DeviceFileChooserParams.class})
public class SignInTest {

  /** The WebView engine's part: what the page was asked to post, and where. */
  @Implements(WebView.class)
  public static class PostingWebView extends ShadowWebView {
    /**
     * The last post, as the URL, a space and the body decoded as UTF-8; null while nothing has
     * been posted.
     */
    String postedTo;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
      postedTo = url + " " + new String(postData, StandardCharsets.UTF_8);
    }
  }

  /** The device WebView's answer to a chooser's result: the picked file, or nothing. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class DeviceFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      // Only an OK result with data gives one Uri; a cancel or missing data gives null.
      return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
    }
  }

  static String posted(MainActivity activity) {
    // Shadow.extract returns the PostingWebView that the @Config line installs for every WebView.
    return ((PostingWebView) Shadow.extract(web(activity))).postedTo;
  }

  /** Follows a link that starts a sign-in, and answers the sign-in activity as the host does. */
  static ShadowActivity.IntentForResult signIn(MainActivity activity, String link, int resultCode, Intent result) {
    assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), link));
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // The result is delivered for the very intent the activity started, so it reaches the activity
    // under that request's code.
    shadowOf(activity).receiveResult(request.intent, resultCode, result);
    return request;
  }

  @Test
  public void facebookLoginPostsTheAccessTokenToTheShop() {
    MainActivity activity = open(null);
    String link = "https://www.facebook.com/v2.8/dialog/oauth?client_id=1";
    Intent login = signIn(activity, link, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token")).intent;
    // The login is asked for public_profile and email, and its access_token comes back as an
    // accessToken POST to the shop's callback.
    assertEquals(Arrays.asList("public_profile", "email"), login.getStringArrayListExtra("permissions"));
    assertEquals("https://fb.shop.example/callback_login_app.php accessToken=fb-token", posted(activity));
  }

  @Test
  public void facebookCancelAndErrorAreLoggedAndPostNothing() {
    MainActivity activity = open(null);
    signIn(activity, "https://m.facebook.com/login.php", Activity.RESULT_CANCELED, null);
    signIn(activity, "https://m.facebook.com/login.php?next=x", Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
    // A cancel logs user cancel, an error extra logs a FacebookException line, and neither posts
    // anything.
    assertEquals(Arrays.asList("user cancel", "FacebookException"), shopLog("user cancel", "FacebookException"));
    assertNull(posted(activity));
  }

  @Test
  public void googleSignInPostsTheIdTokenForTheCurrentPage() {
    String link = "https://accounts.google.com/o/oauth2/auth?client_id=1";
    MainActivity creating = open("https://www.shop.example/m/create_account.php");
    // Google sign-in runs under request code 2601, and the id token is posted to the page the user
    // was on, with action=process on account creation and action1=process on login, each with
    // google=1.
    assertEquals(2601, signIn(creating, link, Activity.RESULT_OK, new Intent().putExtra("idToken", "g-token")).requestCode);
    assertEquals("https://www.shop.example/m/create_account.php?action=process&google=1 token=g-token", posted(creating));

    MainActivity loggingIn = open("https://www.shop.example/m/login.php");
    signIn(loggingIn, link, Activity.RESULT_OK, new Intent().putExtra("idToken", "g-token"));
    assertEquals("https://www.shop.example/m/login.php?action1=process&google=1 token=g-token", posted(loggingIn));
  }

  @Test
  public void failedGoogleSignInIsLoggedAndPostsNothing() {
    MainActivity activity = open(null);
    signIn(activity, "https://accounts.google.com/o/oauth2/auth", Activity.RESULT_CANCELED, null);
    // A cancel is logged with the failed code 12501 and never as user cancel.
    assertEquals(Arrays.asList("signInResult:failed code=12501"), shopLog("signInResult:failed code", "user cancel"));
    assertNull(posted(activity));
  }

  /** The app's log lines that start with one of the given texts, in order. */
  static List<String> shopLog(String... starts) {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      for (String start : starts) {
        // A line matching several of the starts is added once per match.
        if (item.tag.equals("ShopApp") && item.msg.startsWith(start)) {
          lines.add(item.msg);
        }
      }
    }
    return lines;
  }

  static class Picked implements ValueCallback<Uri[]> {
    /**
     * Starts as an empty array so that a later null shows the chooser was answered with nothing
     * rather than never answered.
     */
    Uri[] value = {};

    @Override
    public void onReceiveValue(Uri[] value) {
      this.value = value;
    }
  }

  @Test
  public void fileUploadHandsThePickedFileToThePage() {
    MainActivity activity = open(null);
    final Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return chooser; }
    };
    WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
    Picked first = new Picked();
    Picked second = new Picked();
    Picked third = new Picked();
    assertTrue(chrome.onShowFileChooser(web(activity), first, params));
    assertTrue(chrome.onShowFileChooser(web(activity), second, params));
    // Opening a second chooser while the first waits answers the first with null; only the second
    // receives the picked file.
    assertNull(first.value);   // a chooser already open is answered with nothing first

    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // The chooser runs under request code 100 with the intent from the page's own createIntent.
    assertEquals(100, request.requestCode);
    assertEquals(chooser, request.intent);
    Uri photo = Uri.parse("content://media/external/images/media/5");
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, second.value);

    assertTrue(chrome.onShowFileChooser(web(activity), third, params));
    // A cancelled chooser hands null to the page.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertNull(third.value);
  }
}
