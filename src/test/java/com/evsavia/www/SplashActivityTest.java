/*
 * Robolectric tests that launch the app the way a launcher would and check how the splash screen
 * hands off. The entry is resolved from the manifest's MAIN/LAUNCHER filter and must be a
 * SplashActivity. With a network, nothing may start before 1400 ms, and by 1500 ms MainActivity
 * must be started with the shop URL. With no active network, a dialog appears: its positive button
 * retries once the network is back, and its negative button ends the splash. Delayed work only
 * runs when a test idles the main looper, so each time check advances that looper by hand.
 */
package com.evsavia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  /** The launcher's entry, found through the manifest as a launcher finds it. */
  static ActivityController<? extends SplashActivity> launch() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
    // Exactly one activity in this package may answer the launcher intent, so a second launcher
    // entry, or none, fails here instead of testing the wrong screen.
    assertEquals(1, entries.size());
    // asSubclass throws ClassCastException when the launcher entry is not a SplashActivity or a
    // subclass of it.
    Class<? extends SplashActivity> entry = Class.forName(entries.get(0).activityInfo.name).asSubclass(SplashActivity.class);
    // setup() drives the activity through create, start, resume and visible before returning, but
    // its delayed posts still wait for the looper to be idled.
    return Robolectric.buildActivity(entry, launcher).setup();
  }

  @Test
  public void launchOpensTheShopAfterTheSplashDelay() throws Exception {
    SplashActivity splash = launch().get();
    // The Fabric stub logs under this tag in with(), so a non-empty log shows Fabric was started
    // during setup.
    assertFalse(ShadowLog.getLogsForTag("Fabric").isEmpty());
    // At 1400 ms nothing may have started yet; with the 100 ms more below, this pins the hand-off
    // delay to more than 1400 and at most 1500 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
    assertNull(shadowOf(splash).getNextStartedActivity());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent started = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("https://www.shop.example/m/?device=android", started.getStringExtra("url"));
    // isFinishing is true only after finish() was called.
    assertTrue(splash.isFinishing());
  }

  @Test
  public void withoutNetworkTheDialogRetriesOrExits() throws Exception {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // The current network info is kept so the retry branch can put the same connection back.
    android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    launch();
    // Taking the latest dialog works only because it was shown during setup.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());

    // Retry with the network back recreates the splash, which goes on to the shop.
    shadowOf(connectivity).setActiveNetworkInfo(network);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // 1500 ms covers the recreated splash's delay as pinned by the first test.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    // The retry leaves the old controller behind, so the recreated splash is reached through the
    // static currentActivity.
    SplashActivity recreated = (SplashActivity) SplashActivity.currentActivity;
    assertEquals(MainActivity.class.getName(), shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());

    // Exit ends the splash.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    SplashActivity offline = launch().get();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // idle() runs only what is already due, so the click's work happens without the clock moving
    // on.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(offline.isFinishing());
    // Nothing may be started: exiting must not fall through to the shop.
    assertNull(shadowOf(offline).getNextStartedActivity());
  }
}
