/*
 * Runs the app the way a launcher tap would and prints what ends up on screen: the activity's
 * class, the web view's last loaded URL when that activity has one, and the title and message of a
 * dialog still showing.
 */
package com.evsavia.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start command (see README): taps the launcher icon and prints what the app then shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    Activity splash = SplashActivityTest.launch().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    Intent next = shadowOf(splash).getNextStartedActivity();
    // When the splash started nothing within 1.5 seconds of fake time, the splash itself is
    // reported; otherwise the intent it started is built into a MainActivity.
    Activity shown = next == null ? splash : Robolectric.buildActivity(MainActivity.class, next).setup().get();
    System.out.println("On screen: " + shown.getClass().getSimpleName());
    android.webkit.WebView web = shown.findViewById(com.evsavia.www.kbgamezone.R.id.webView);
    if (web != null) {
      System.out.println("Web view loaded: " + shadowOf(web).getLastLoadedUrl());
    }
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
    }
  }
}
