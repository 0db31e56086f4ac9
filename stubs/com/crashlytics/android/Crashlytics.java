// Stand-in for Crashlytics (a crash-report service that can't be had here): once started by
// Fabric.with, each reported exception is written to the log instead of being uploaded.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
  public static void logException(Throwable throwable) {
    if (Fabric.isStarted(Crashlytics.class)) {
      Log.e("Crashlytics", "Non-fatal exception", throwable);
    } else {
      Log.w("Crashlytics", "Crashlytics must be started with Fabric.with before logging exceptions");
    }
  }
}
