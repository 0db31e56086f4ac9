/*
 * Exercises push messaging end to end: registering for a token when the main screen opens, posting
 * it to the shop, registering again on token refresh, and turning incoming messages into
 * notifications that reopen the app on a URL. Play services are simulated by installing a package
 * record, services are started by resolving their intent against the manifest, and the shop is a
 * local ShopServer whose recorded requests the tests compare. Each test first clears the broadcast
 * manager singleton.
 */
package com.evsavia.www;

import static com.evsavia.www.MainActivityTest.open;
import static com.evsavia.www.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  final Application app = RuntimeEnvironment.getApplication();

  /** One application per process, as on a device: the support library's broadcast manager keeps the first. */
  @Before
  public void newProcess() throws Exception {
    java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    // Setting the static field to null drops the shared instance, so the next use creates one for
    // this test's application.
    instance.set(null, null);
  }

  void installPlayServices() {
    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    // Only a package record is installed; the tests expect the app to count Play services as
    // available once it is present.
    shadowOf(app.getPackageManager()).installPackage(playServices);
  }

  /** Starts the app's service that the manifest joins to the action, as the device does. */
  Service deliver(Intent intent) throws ClassNotFoundException {
    // setPackage limits resolution to this app's own components, and exactly one service must
    // answer the action.
    List<android.content.pm.ResolveInfo> services = app.getPackageManager().queryIntentServices(intent.setPackage(app.getPackageName()), 0);
    assertEquals(1, services.size());
    Class<? extends Service> service = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
    return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
  }

  SharedPreferences preferences() {
    return PreferenceManager.getDefaultSharedPreferences(app);
  }

  /** Runs RegistrationIntentService as started last, against the shop answering with the status. */
  String register(Intent started, int status) throws Exception {
    assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    try (ShopServer shop = ShopServer.answering(status)) {
      // onHandleIntent is called directly on the test thread, so any request it makes has reached
      // the server before the server closes; null is returned when none arrived.
      Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
      return shop.requests.isEmpty() ? null : shop.requests.get(0);
    }
  }

  @Test
  public void registrationAtStartPostsBothTokensAndTellsTheMainScreen() throws Exception {
    installPlayServices();
    MainActivity activity;
    String gcmPost;
    try (ShopServer shop = ShopServer.answering(200)) {
      activity = open(null);
      // Opening the main screen posts a registration to the shop by itself; the registration
      // service it also starts is run later against a second server and must post the same
      // request.
      gcmPost = shop.awaitRequest();
      shadowOf(Looper.getMainLooper()).idle();
      ((MainActivity.JsBridge) shadowOf(web(activity)).getJavascriptInterface("JShandler")).share("buyer@mail.example");
      // The regid is pulled out of the recorded request so the e-mail post sent through the page
      // bridge can be checked to carry the same id.
      String regid = gcmPost.replaceAll(".*regid=([^&]+)&storeid=1&api=.*", "$1");
      assertTrue(gcmPost.startsWith("/m/app_register.php?regid=" + regid + "&storeid=1&api="));
      assertEquals("/m/app_mail.php?regid=" + regid + "&mail=buyer@mail.example&storeid=1", shop.requests.get(1));
    }

    // A 200 answer sets sentTokenToServer, and once the main looper is idled exactly one Token
    // sent line has been logged.
    String instanceIdPost = register(shadowOf(app).getNextStartedService(), 200);
    assertEquals(gcmPost, instanceIdPost);
    assertTrue(preferences().getBoolean("sentTokenToServer", false));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(java.util.Arrays.asList("Token sent"), SignInTest.shopLog("Token"));
  }

  @Test
  public void registrationAnswerDecidesWhetherTheTokenCountsAsSent() throws Exception {
    installPlayServices();
    Intent start = new Intent(app, RegistrationIntentService.class);
    register(start, 200);
    // A 500 answer still posts but leaves sentTokenToServer false.
    assertNotNull(register(start, 500));
    assertFalse(preferences().getBoolean("sentTokenToServer", true));
    preferences().edit().putBoolean("sentTokenToServer", true).apply();

    // With Play services removed, a flag set to true beforehand is reset to false and nothing is
    // posted.
    shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
    assertNull(register(start, 200));   // no token can be had without Play services
    assertFalse(preferences().getBoolean("sentTokenToServer", true));
  }

  @Test
  public void failedRegistrationPostIsLogged() throws Exception {
    installPlayServices();
    Intent start = new Intent(app, RegistrationIntentService.class);
    Robolectric.buildService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
    // No ShopServer is running, so the post fails and the service's second log line under its tag
    // must be ERROR.
    assertEquals("ERROR", ShadowLog.getLogsForTag("RegIntentService").get(1).msg);
  }

  @Test
  public void withoutPlayServicesTheErrorDialogShowsAndNothingRegisters() {
    MainActivity activity = open(null);
    // Without the package the activity shows the Play services error dialog, starts no
    // registration service and stays open.
    assertEquals("Get Google Play services", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void tokenRefreshRegistersAgain() throws Exception {
    // The refresh action reaches whatever service the manifest binds to it, which must in turn
    // start the registration service.
    deliver(new Intent("com.google.android.gms.iid.InstanceID"));
    assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  Notification receive(Intent message) throws Exception {
    // The receive action and a sender extra are added so the manifest routes the message to the
    // app's receiving service.
    deliver(message.setAction("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456789012"));
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Polls every 20 ms, up to 250 times or about five seconds, for notification id 1, since it
    // may appear only after deliver returns.
    for (int wait = 0; wait < 250 && shadowOf(manager).getNotification(1) == null; wait++) {
      Thread.sleep(20);
    }
    return shadowOf(manager).getNotification(1);
  }

  @Test
  public void pushMessageShowsANotificationThatOpensItsUrl() throws Exception {
    String url = "https://www.shop.example/m/product_info.php?id=9";
    Notification notification = receive(new Intent().putExtra("title", "Sale").putExtra("message", "All games -20%").putExtra("url", url));
    assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("All games -20%", notification.extras.getString(Notification.EXTRA_TEXT));
    // Without icon or image URLs no large icon is set, and tapping goes through the splash, which
    // passes the message's url on to MainActivity.
    assertNull(notification.getLargeIcon());

    Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    assertEquals(url, shadowOf(web(main)).getLastLoadedUrl());
  }

  @Test
  public void pushMessageWithImagesAndNoUrlShowsThemAndOpensTheShop() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // An 8x8 PNG is the body of every answer, so both image downloads succeed and exactly two
    // requests are recorded.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    Notification notification;
    try (ShopServer shop = new ShopServer(200, png.toByteArray())) {
      notification = receive(new Intent().putExtra("title", "New").putExtra("message", "In stock")
          .putExtra("iconurl", "http://www.shop.example/icon.png").putExtra("imgurl", "http://www.shop.example/big.png"));
      assertEquals(2, shop.requests.size());
    }
    assertNotNull(notification.getLargeIcon());
    assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    // With a big picture the message moves into the summary text, and with no url the splash opens
    // START.
    assertEquals("In stock", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));

    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals(MainActivityTest.START, shadowOf(splash).getNextStartedActivity().getStringExtra("url"));
  }
}
