/*
 * Tests sharing from shop pages and the external view. A share link opens the system chooser with
 * the page's desktop address; a Facebook share link goes to the Facebook app when it can take
 * text/plain sends, and otherwise loads in a second web view shown with the action bar until a
 * close URL, back or the up button hides it again. The page bridge's share method posts an e-mail
 * with the stored registration id.
 */
package com.evsavia.www;

import static com.evsavia.www.MainActivityTest.client;
import static com.evsavia.www.MainActivityTest.open;
import static com.evsavia.www.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavia.www.kbgamezone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
  /**
   * A mobile product page; its desktop form drops the /m segment and the device parameter.
   */
  static final String PAGE = "https://www.shop.example/m/mens/product_info.php?id=7&device=android";
  /**
   * Removing the four-character app: prefix leaves the sharer URL that the external view loads.
   */
  static final String FACEBOOK_SHARE = "app:https://www.facebook.com/sharer.php?u=https://www.shop.example/product_info.php?id=7";

  @Test
  public void sharePageOpensTheChooserWithTheDesktopUrl() {
    MainActivity activity = open(PAGE);
    // Both the app:extshare link and a web sharer link are caught and turned into a chooser around
    // a send intent.
    for (String link : new String[] {"app:extshare", "https://www.facebook.com/sharer/sharer.php?u=x"}) {
      assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), link));
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals("https://www.shop.example/mens/product_info.php?id=7", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
  }

  @Test
  public void shareToFacebookUsesTheFacebookAppWhenInstalled() throws Exception {
    ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareHandler");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/plain");
    MainActivity activity = open(PAGE);
    // An activity with a SEND text/plain filter makes the Facebook app resolvable, so the share
    // targets its package with the page URL as loaded, device parameter kept, and the external
    // view stays hidden.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(facebook);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(facebook, filter);

    assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), FACEBOOK_SHARE));
    Intent shared = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.facebook.katana", shared.getPackage());
    assertEquals("https://www.shop.example/mens/product_info.php?id=7&device=android", shared.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(View.GONE, activity.findViewById(R.id.exwebview).getVisibility());
  }

  /** Without the Facebook app the link opens in the external view; returns that view. */
  static WebView openExternalView(MainActivity activity) {
    assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), FACEBOOK_SHARE));
    WebView external = activity.findViewById(R.id.exwebview);
    String sharer = FACEBOOK_SHARE.substring(4);
    assertEquals(sharer, shadowOf(external).getLastLoadedUrl());
    // The client's page start and finish are driven by hand, after which the view must be visible
    // with the action bar titled with the sharer URL.
    shadowOf(external).getWebViewClient().onPageStarted(external, sharer, null);
    shadowOf(external).getWebViewClient().onPageFinished(external, sharer);
    assertEquals(View.VISIBLE, external.getVisibility());
    assertTrue(activity.getSupportActionBar().isShowing());
    assertEquals(sharer, activity.getSupportActionBar().getTitle());
    return external;
  }

  static void assertClosed(MainActivity activity, WebView external) {
    assertEquals(View.GONE, external.getVisibility());
    // A closed view is hidden, blanked with about:blank, and the action bar is hidden.
    assertEquals("about:blank", shadowOf(external).getLastLoadedUrl());
    assertFalse(activity.getSupportActionBar().isShowing());
  }

  @Test
  public void externalViewClosesOnClosePopupAndReloadsTheShop() {
    MainActivity activity = open(PAGE);
    WebView external = openExternalView(activity);
    WebViewClient externalClient = shadowOf(external).getWebViewClient();
    // Ordinary dialog pages load inside the external view; close_popup.php is consumed, reloads
    // the shop page and closes the view.
    assertFalse(externalClient.shouldOverrideUrlLoading(external, "https://www.facebook.com/dialog/share"));
    assertTrue(externalClient.shouldOverrideUrlLoading(external, "https://www.facebook.com/dialog/close_popup.php"));
    assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    assertClosed(activity, external);
  }

  @Test
  public void externalViewBackStepsBackOrCloses() {
    MainActivity activity = open(PAGE);
    ShadowWebView external = shadowOf(openExternalView(activity));
    // History now ends on login.php with sharer.php before it, so back steps the external view
    // back and leaves it open.
    external.pushEntryToHistory("about:blank");
    external.pushEntryToHistory("https://www.facebook.com/sharer.php");
    external.pushEntryToHistory("https://www.facebook.com/login.php");
    activity.onBackPressed();
    assertEquals(1, external.getGoBackInvocations());
    assertTrue(activity.getSupportActionBar().isShowing());

    // the step before is about:blank: back closes the view
    external.pushEntryToHistory("about:blank");
    external.pushEntryToHistory("https://www.facebook.com/sharer.php");
    activity.onBackPressed();
    assertEquals(1, external.getGoBackInvocations());
    assertClosed(activity, activity.findViewById(R.id.exwebview));
    assertEquals(0, shadowOf(web(activity)).getGoBackInvocations());

    // no step before: back closes it; the bar's up button closes it too
    WebView again = openExternalView(activity);
    // With no history back closes the view, and the up button, android.R.id.home, is handled and
    // closes it as well.
    shadowOf(again).setCanGoBack(false);
    activity.onBackPressed();
    assertClosed(activity, again);
    openExternalView(activity);
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertClosed(activity, again);
  }

  @Test
  public void emailFromAPageIsPostedWithTheRegistrationId() throws Exception {
    MainActivity activity = open(PAGE);
    MainActivity.JsBridge page = (MainActivity.JsBridge) shadowOf(web(activity)).getJavascriptInterface("JShandler");
    activity.regId = "reg-1";
    // With no server listening the post fails; the failure is logged with an ERROR: prefix and the
    // call returns normally.
    page.share("buyer@mail.example");   // nobody answers: logged, and the app goes on
    assertTrue(ShadowLog.getLogsForTag("ShopApp").stream().anyMatch(log -> log.msg.startsWith("ERROR: ")));

    try (ShopServer shop = ShopServer.answering(200)) {
      // An empty address sends nothing; a real one is posted to app_mail.php with the regId set on
      // the activity.
      page.share("");
      assertTrue(shop.requests.isEmpty());
      page.share("buyer@mail.example");
      assertEquals("/m/app_mail.php?regid=reg-1&mail=buyer@mail.example&storeid=1", shop.awaitRequest());
    }
  }
}
