/*
 * Entry screen, started both as the launcher and from notification taps. onCreate sets up
 * Crashlytics through Fabric and checks connectivity. With no network it shows a non-cancelable
 * dialog whose Retry recreates the activity, which repeats the check, and whose Exit finishes it.
 * With a network it waits splashDelay ms, starts MainActivity with the target address in the "url"
 * extra and finishes. The static currentActivity points at the live instance and is cleared on
 * destroy.
 */
package com.evsavia.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.evsavia.www.kbgamezone.R;

public class SplashActivity extends Activity {
  /**
   * Delay in milliseconds before MainActivity is launched.
   */
  private static int splashDelay = 1500;
  AlertDialog noNetworkDialog;
  public static Activity currentActivity;
  /**
   * Built before onCreate, but getSystemService is only called later from onCreate, once the
   * context is ready.
   */
  NetworkChecker networkChecker = new NetworkChecker(this);

  private String getTargetUrl() {
    // Set by the notification's PendingIntent when the message carried a url.
    String target = getIntent().getDataString();

    if (target == null) {
      // With no url, for example when started from the launcher, this uses the configured address
      // with "?device=android" appended.
      target = getString(R.string.url) + "?device=android";
    }

    return target;
  }

  public void showNoNetworkDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Back cannot dismiss the dialog, so the user must pick Retry or Exit.
    builder.setCancelable(false);
    builder.setTitle("No Internet Connection");
    builder.setMessage("Check your network setting and try again.");
    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        recreate();
      }
    });
    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
    noNetworkDialog = builder.create();
    noNetworkDialog.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics());
    setContentView(R.layout.activity_splash);
    currentActivity = this;
    if (!networkChecker.isNetworkAvailable()) {
      showNoNetworkDialog();
    } else {
      final Intent i = new Intent(this, MainActivity.class);
      i.putExtra("url", getTargetUrl());
      // The Handler is created on the main thread, so the Runnable runs there after the delay.
      new Handler().postDelayed(new Runnable() {
        public void run() {
          startActivity(i);
          finish();
        }
      }, splashDelay);
      Log.i("Evsavia", "FINISH THIS");
      Log.i("Evsavia", "START NEW ");
    }
  }

  @Override
  protected void onDestroy() {
    // Cleared only if the field still points at this instance, so a newer instance set by a later
    // onCreate stays recorded.
    if (currentActivity == this) {
      currentActivity = null;
    }
    super.onDestroy();
  }

  @Override
  public void recreate() {
    super.recreate();
  }

}
