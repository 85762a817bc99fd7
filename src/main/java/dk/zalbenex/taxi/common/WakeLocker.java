/*
 * Wakes the screen by acquiring a full wake lock that switches the display on, holds it for one
 * second and keeps the screen lit a little after release.
 */
package dk.zalbenex.taxi.common;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker
{
    private static PowerManager.WakeLock wakeLock;

    public static void wakeup(Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLock");
        wakeLock.acquire(1000);
    }
}
