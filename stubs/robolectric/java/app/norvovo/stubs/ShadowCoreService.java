/*
 * Stand-in for the Go core's service handle (app.norvovo.core.core.Service): a Robolectric shadow
 * that keeps the config it was made with and whether it runs. It carries no traffic.
 */
package app.norvovo.stubs;

import app.norvovo.core.core.Service;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Shadows the core's Service: create() numbers each new one from 1 and keeps its config, and
 * start() succeeds only while ShadowCore.tunFd is non-negative.
 */
@Implements(Service.class)
public class ShadowCoreService {
    /** Every service the core made, oldest first. */
    public static final List<Service> made = new ArrayList<>();
    private static int nextRefnum = 1;

    @RealObject private Service real;
    public String config;
    public volatile boolean running;

    static synchronized Service create(String config) {
        Service service = new Service(nextRefnum++);
        ((ShadowCoreService) Shadow.extract(service)).config = config;
        made.add(service);
        return service;
    }

    static synchronized void reset() {
        made.clear();
        nextRefnum = 1;
    }

    /** The service that runs now, or null. */
    public static synchronized ShadowCoreService running() {
        for (Service service : made) {
            ShadowCoreService shadow = Shadow.extract(service);
            if (shadow.running) return shadow;
        }
        return null;
    }

    @Implementation
    protected void start() throws Exception {
        if (ShadowCore.tunFd < 0) throw new Exception("no tun fd");
        running = true;
    }

    @Implementation
    protected void stop() {
        running = false;
    }
}
