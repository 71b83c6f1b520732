package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class UserInitiatedSourceFilter {
    /**
     * True only when source is a member of NorvovoVpnService.USER_INITIATED_SOURCES.
     */
    public static final boolean isUserInitiated(String str) {
        Intrinsics.checkNotNullParameter(str, "source");
        return NorvovoVpnService.USER_INITIATED_SOURCES.contains(str);
    }
}
