// Stand-in for Google Play services (a program on the device that can't be had here): the
// services are available when their package is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
  public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
  private static final GoogleApiAvailability instance = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return instance;
  }

  /**
   * Only checks that the package is installed; Play services' own check also answers
   * SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED.
   */
  public int isGooglePlayServicesAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
      return ConnectionResult.SUCCESS;
    } catch (PackageManager.NameNotFoundException e) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }

  public boolean isUserResolvableError(int errorCode) {
    return errorCode == ConnectionResult.SERVICE_MISSING;
  }

  /** A dialog that offers to install Play services from the store. */
  public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
    return new AlertDialog.Builder(activity)
        .setTitle("Get Google Play services")
        .setMessage("This app won't run without Google Play services, which are missing from your phone.")
        .setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
          }
        })
        .create();
  }
}
