// Stand-in for Fabric's Kit: the base of the kits handed to Fabric.with (not served by any
// registry here).
package io.fabric.sdk.android;

public abstract class Kit {
}
