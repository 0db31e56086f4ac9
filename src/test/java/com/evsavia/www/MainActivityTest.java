/*
 * Checks MainActivity's web shell through the hooks the WebView engine and Android call: the start
 * URL taken from the intent, link handling in its WebViewClient, the progress bar,
 * pull-to-refresh, the error page, hand-off to other apps, pop-up windows and the back button. The
 * static helpers open, web, client and idle are shared with the other test classes in the package,
 * and each test builds a fresh activity through open.
 */
package com.evsavia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavia.www.kbgamezone.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The URL the activity loads when the intent carries no usable url extra; other test classes
   * compare against it too.
   */
  static final String START = "https://www.shop.example/m/?device=android";

  /** MainActivity as the splash starts it, with a "url" extra (none when null). */
  static MainActivity open(String url) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    if (url != null) {
      intent.putExtra("url", url);
    }
    // setup runs create, start and resume, so the web view has already been given its first URL
    // when this returns.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static WebView web(MainActivity activity) {
    return activity.findViewById(R.id.webView);
  }

  /** The client MainActivity set on its web view, which the WebView engine calls. */
  static WebViewClient client(MainActivity activity) {
    return shadowOf(web(activity)).getWebViewClient();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void browse() {
    // An extra on the shop's https host is loaded as is, while another host, another scheme or no
    // extra at all falls back to START.
    assertEquals("https://www.shop.example/m/cart.php", shadowOf(web(open("https://www.shop.example/m/cart.php"))).getLastLoadedUrl());
    for (String other : Arrays.asList("https://other.example/m/", "ftp://www.shop.example/m/", null)) {
      assertEquals(START, shadowOf(web(open(other))).getLastLoadedUrl());
    }
    Intent noUrl = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("other", "x");
    assertEquals(START, shadowOf(web(Robolectric.buildActivity(MainActivity.class, noUrl).setup().get())).getLastLoadedUrl());

    MainActivity activity = open(null);
    WebView view = web(activity);
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
    // For cart.php the client loads the URL unchanged itself yet returns false; for the product
    // page it loads the URL with &device=android appended and returns true.
    assertFalse(client(activity).shouldOverrideUrlLoading(view, "https://www.shop.example/m/cart.php"));
    assertEquals("https://www.shop.example/m/cart.php", shadowOf(view).getLastLoadedUrl());
    assertTrue(client(activity).shouldOverrideUrlLoading(view, "https://www.shop.example/m/product_info.php?id=7"));
    assertEquals("https://www.shop.example/m/product_info.php?id=7&device=android", shadowOf(view).getLastLoadedUrl());

    View progress = activity.findViewById(R.id.progressBar1);
    client(activity).onPageStarted(view, "https://www.shop.example/m/cart.php", null);
    assertEquals(View.VISIBLE, progress.getVisibility());
    client(activity).onPageFinished(view, "https://www.shop.example/m/cart.php");
    assertEquals(View.GONE, progress.getVisibility());

    // With no active network the click is still consumed, nothing new is loaded and a toast
    // reports the missing connection.
    ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertTrue(client(activity).shouldOverrideUrlLoading(view, "https://www.shop.example/m/about.php"));
    assertEquals("https://www.shop.example/m/product_info.php?id=7&device=android", shadowOf(view).getLastLoadedUrl());
    assertEquals("No Internet Connection !", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pullToRefreshReloadsOnlyAtTheTop() throws Exception {
    MainActivity activity = open(null);
    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
    // SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it to fire a
    // refresh as a pull would.
    java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    assertEquals(1, shadowOf(web(activity)).getReloadInvocations());

    // the view tree tells its scroll listeners when a frame is drawn after a scroll
    java.lang.reflect.Method drawnAfterScroll = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
    drawnAfterScroll.setAccessible(true);
    // Scrolled down by 300 px the swipe layout must be disabled so a pull scrolls the page; back
    // at 0 it must be enabled again.
    web(activity).setScrollY(300);
    drawnAfterScroll.invoke(swipe.getViewTreeObserver());
    assertFalse(swipe.isEnabled());
    web(activity).setScrollY(0);
    drawnAfterScroll.invoke(swipe.getViewTreeObserver());
    assertTrue(swipe.isEnabled());
  }

  @Test
  public void loadErrorShowsTheErrorPageWhoseButtonReloads() throws Exception {
    MainActivity activity = open(null);
    String failing = "https://www.shop.example/m/account.php";
    // A failed load swaps in the bundled error page, whose button calls JShandler.reload, and that
    // reload must return to the URL that failed rather than to the error page.
    client(activity).onReceivedError(web(activity), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", failing);
    assertEquals("file:///android_asset/html/error.html", shadowOf(web(activity)).getLastLoadedUrl());
    try (InputStream page = activity.getAssets().open("html/error.html")) {
      assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("onclick=\"JShandler.reload()\""));
    }

    ((MainActivity.JsBridge) shadowOf(web(activity)).getJavascriptInterface("JShandler")).reload();
    // Drains the main looper so any work the bridge queued there has run before the check.
    idle();
    assertEquals(failing, shadowOf(web(activity)).getLastLoadedUrl());
  }

  @Test
  public void linksToOtherAppsOpenThoseApps() {
    MainActivity activity = open(null);
    // Each pair is a link and the data the started ACTION_VIEW intent must carry; the m.me link is
    // rewritten, the others pass through unchanged.
    String[][] links = {
        {"https://m.me/exampleshop", "fb-messenger://user/10000000000"},
        {"fb-messenger://user/42", "fb-messenger://user/42"},
        {"whatsapp://send?text=hi", "whatsapp://send?text=hi"},
        {"market://details?id=com.example", "market://details?id=com.example"}};
    for (String[] link : links) {
      assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), link[0]));
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals(link[1], started.getDataString());
    }
    // With activity resolution checked none of these links can start an app, yet each is still
    // consumed and the page stays on START.
    shadowOf(activity.getApplication()).checkActivities(true);   // a device without those apps
    for (String[] link : links) {
      assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), link[0]));
    }
    assertEquals(START, shadowOf(web(activity)).getLastLoadedUrl());
  }

  @Test
  public void popupWindowOpensANewMainScreenOnItsUrl() {
    MainActivity activity = open(null);
    // A WebViewTransport inside a Message is how the engine asks for a new window; the chrome
    // client must put a web view into it and return true.
    WebView.WebViewTransport transport = web(activity).new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    assertTrue(shadowOf(web(activity)).getWebChromeClient().onCreateWindow(web(activity), false, true, message));
    WebView popup = transport.getWebView();
    String popupUrl = "https://www.shop.example/m/popup.php";
    // Once the pop-up starts loading, its URL is handed to a new MainActivity rather than shown in
    // the pop-up view.
    shadowOf(popup).getWebViewClient().onPageStarted(popup, popupUrl, null);

    Intent started = shadowOf(activity).getNextStartedActivity();
    MainActivity second = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    assertEquals(popupUrl, shadowOf(web(second)).getLastLoadedUrl());
  }

  @Test
  public void backStepsBackThenAsksToExit() {
    MainActivity activity = open(null);
    ShadowWebView view = shadowOf(web(activity));
    // With history, back steps the web view back; without it an Exit dialog appears, whose
    // positive button keeps the activity open and whose negative button finishes it.
    view.setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, view.getGoBackInvocations());

    view.setCanGoBack(false);
    activity.onBackPressed();
    AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Exit", shadowOf(exit).getTitle().toString());
    exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
    // Only the first press moved the web view back; the later presses went to the dialog.
    assertEquals(1, view.getGoBackInvocations());
  }
}
