/* Stand-in for Fabric's Kit: the base type of the SDK parts handed to Fabric.with. */
package io.fabric.sdk.android;

public abstract class Kit {
}
