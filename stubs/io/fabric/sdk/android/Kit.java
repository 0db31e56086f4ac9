// Stand-in for Fabric's Kit (Crashlytics with Fabric, a crash-report service that can't be had
// here): the type of what Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
