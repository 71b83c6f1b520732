/*
 * Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder that records
 * the settings the app gives and, on establish(), hands back one end of a pipe as the interface
 * (nothing is written to it: the other end is closed at once).
 */
package app.norvovo.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Records each builder call's arguments; the builder that last called establish() stays in
 * lastEstablished until reset().
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The settings of the last interface established. */
    public static volatile ShadowVpnBuilder lastEstablished;

    @RealObject private VpnService.Builder real;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public int mtu;

    /** Back to the state of a new process. */
    public static void reset() {
        lastEstablished = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return real;
    }

    /**
     * Android's builder gives null here when the app is not prepared, but this stub always returns
     * a descriptor.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        lastEstablished = this;
        return pipe[0];
    }
}
