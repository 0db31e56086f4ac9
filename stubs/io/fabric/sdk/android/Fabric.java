// Stand-in for Fabric (Crashlytics with Fabric, a crash-report service that can't be had here):
// with() starts the given kits, which then report to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {
  private static Fabric instance;
  private final List<Kit> kits;

  private Fabric(List<Kit> kits) {
    this.kits = kits;
  }

  public static Fabric with(Context context, Kit... kits) {
    // Each call replaces the earlier kits, whereas Fabric's with() keeps its first instance.
    instance = new Fabric(Arrays.asList(kits));
    Log.i("Fabric", "Initialized " + kits.length + " kit(s) for " + context.getPackageName());
    return instance;
  }

  public static boolean isStarted(Class<? extends Kit> kitClass) {
    if (instance != null) {
      for (Kit kit : instance.kits) {
        if (kitClass.isInstance(kit)) {
          return true;
        }
      }
    }
    return false;
  }
}
