/*
 * Timer task that reports connection statistics and refreshes the core's network context. Each run
 * builds a status line "stats|elapsed|in|out|ping|tag" from the service's fields and sends it
 * through broadcastStatus. When the elapsed time is a multiple of ten seconds, it also starts
 * ServiceTask kind 6 on a new thread. Finally, it pushes the network type, country and ASN values
 * into Core. It reads connectTime, the byte counters and lastPingMs straight from the service.
 */
package app.norvovo.debug;

import android.net.TrafficStats;

import app.norvovo.core.core.Core;
import app.norvovo.vpn.NorvovoVpnService;

import java.util.TimerTask;

import kotlin.ranges.RangesKt;

public final class TrafficStatsTask extends TimerTask {
    public final int uid;
    public final NorvovoVpnService service;

    public TrafficStatsTask(int i, NorvovoVpnService norvovoVpnService) {
        this.service = norvovoVpnService;
        this.uid = i;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        String activeTag;
        long currentTimeMillis = System.currentTimeMillis();
        NorvovoVpnService norvovoVpnService = this.service;
        // Integer division gives whole seconds since connect. For example, 12,345 ms gives 12.
        long elapsedSec = (currentTimeMillis - norvovoVpnService.connectTime) / 1000;
        long bytesIn;
        long bytesOut;
        // A clashBytesIn value of zero or more marks counters provided by the core, and they are
        // used as they are.
        if (norvovoVpnService.clashBytesIn >= 0) {
            bytesIn = norvovoVpnService.clashBytesIn;
            bytesOut = norvovoVpnService.clashBytesOut;
        } else {
            // No counters from the core: fall back to the app's own traffic since connect
            int i = this.uid;
            // Subtracting the baseline taken at connect gives traffic since then. coerceAtLeast
            // clamps the result to 0; for example, a counter of -1 minus a baseline of 5000 would
            // give -5001 and is reported as 0.
            bytesIn = RangesKt.coerceAtLeast(TrafficStats.getUidRxBytes(i) - norvovoVpnService.startBytesIn, 0L);
            bytesOut = RangesKt.coerceAtLeast(TrafficStats.getUidTxBytes(i) - norvovoVpnService.startBytesOut, 0L);
        }
        try {
            // If the core call fails, the tag is empty, so the last field of the line is blank
            // instead of the run failing.
            activeTag = Core.selectorActiveTag();
        } catch (Exception unused) {
            activeTag = "";
        }
        StringBuilder sb = new StringBuilder("stats|");
        sb.append(elapsedSec);
        sb.append("|");
        sb.append(bytesIn);
        sb.append("|");
        sb.append(bytesOut);
        sb.append("|");
        sb.append(norvovoVpnService.lastPingMs);
        sb.append("|");
        sb.append(activeTag);
        norvovoVpnService.broadcastStatus(sb.toString());
        // True when elapsedSec is 0, 10, 20 and so on. Because seconds are truncated, 9,999 ms
        // gives 9 and 10,000 ms gives 10.
        if (elapsedSec % 10 == 0) {
            new Thread(new ServiceTask(6, norvovoVpnService)).start();
        }
        // The outer catch means a failure in any later Core call silently skips the calls after
        // it.
        try {
            String netType = norvovoVpnService.currentNetType();
            try {
                // This call has its own catch, so a failed ASN lookup still lets the network type
                // and telemetry be set.
                Core.selectorSetASN(norvovoVpnService.currentASN());
            } catch (Exception unused2) {
            }
            Core.selectorSetNetType(netType);
            Core.telemetrySetNet(netType);
            Core.telemetrySetCountry(norvovoVpnService.currentCountry());
            Core.telemetrySetASN(norvovoVpnService.carrierAsn());
        } catch (Exception unused3) {
        }
    }
}
