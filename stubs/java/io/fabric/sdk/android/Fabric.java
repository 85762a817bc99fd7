// Stand-in for Fabric: with(Context, Kit...) only logs the kits; no crash or event reports are
// sent from here (not served by any registry here).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class Fabric {
	private Fabric() {
	}

	public static void with(Context context, Kit... kits) {
		Log.d("Fabric", "with " + Arrays.toString(kits));
	}
}
