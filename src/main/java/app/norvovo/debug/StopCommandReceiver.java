/*
 * Broadcast receiver that stops the VPN service whenever it receives an intent. It calls
 * NorvovoVpnService.stopFromCommand with the source "broadcast" and the intent's stop_source
 * extra.
 */
package app.norvovo.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.norvovo.vpn.NorvovoVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class StopCommandReceiver extends BroadcastReceiver {
    public final NorvovoVpnService service;

    public StopCommandReceiver(NorvovoVpnService norvovoVpnService) {
        this.service = norvovoVpnService;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // getStringExtra returns null when the extra is absent, so the second argument may be
        // null.
        this.service.stopFromCommand("broadcast", intent.getStringExtra("stop_source"));
    }
}
