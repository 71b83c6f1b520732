/*
 * Immutable value holding the inputs of an AWG provisioning request: an API key, a public key
 * string, and OS and app version strings. equals and hashCode use all four fields, so two
 * instances match only when every field matches. toString prints each field after a fixed endpoint
 * string.
 */
package app.norvovo.debug;

import kotlin.jvm.internal.Intrinsics;

public final class AwgProvisionRetry {
    public final String apiKey;
    public final String pub;
    public final String osVer;
    public final String appVer;

    /**
     * Only osVer and appVer are checked for null here; apiKey and pub are stored as given.
     */
    public AwgProvisionRetry(String apiKey, String pub, String osVer, String appVer) {
        Intrinsics.checkNotNullParameter(osVer, "osVer");
        Intrinsics.checkNotNullParameter(appVer, "appVer");
        this.apiKey = apiKey;
        this.pub = pub;
        this.osVer = osVer;
        this.appVer = appVer;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AwgProvisionRetry)) {
            return false;
        }
        AwgProvisionRetry awgProvisionRetry = (AwgProvisionRetry) obj;
        return this.apiKey.equals(awgProvisionRetry.apiKey) && this.pub.equals(awgProvisionRetry.pub) && Intrinsics.areEqual(this.osVer, awgProvisionRetry.osVer) && Intrinsics.areEqual(this.appVer, awgProvisionRetry.appVer);
    }

    public final int hashCode() {
        // Each field is folded in with a multiplier of 31, starting from a fixed seed. The order
        // is apiKey, pub, osVer, appVer, so swapping two field values changes the hash.
        int i = (this.apiKey.hashCode() + 990179056) * 31;
        int i2 = (this.pub.hashCode() + i) * 31;
        int i3 = (this.osVer.hashCode() + i2) * 31;
        return this.appVer.hashCode() + i3;
    }

    public final String toString() {
        return "AwgProvisionRetry(url=https://panel.vpn.example/api/v1/request/awg/, apiKey=" + this.apiKey + ", pub=" + this.pub + ", osVer=" + this.osVer + ", appVer=" + this.appVer + ")";
    }
}
