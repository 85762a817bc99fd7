// Stand-in for Crashlytics: a Fabric Kit that does nothing (not served by any registry here).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * An empty Kit; the real Crashlytics reports crashes.
 */
public class Crashlytics extends Kit {
}
