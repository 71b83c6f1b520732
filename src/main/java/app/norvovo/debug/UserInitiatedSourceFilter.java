package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

import checks.Guards;

public final class UserInitiatedSourceFilter {
    /**
     * True only when source is a member of NorvovoVpnService.USER_INITIATED_SOURCES.
     */
    public static final boolean isUserInitiated(String str) {
        Guards.checkParam("source", str);
        return NorvovoVpnService.USER_INITIATED_SOURCES.contains(str);
    }
}
