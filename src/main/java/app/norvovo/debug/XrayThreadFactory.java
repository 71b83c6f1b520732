/*
 * ThreadFactory that hands thread creation to XrayService.newOpsThread, so an executor using it
 * gets that method's threads for every task.
 */
package app.norvovo.debug;

import app.norvovo.vpn.XrayService;

import java.util.concurrent.ThreadFactory;

public final class XrayThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return XrayService.newOpsThread(runnable);
    }
}
