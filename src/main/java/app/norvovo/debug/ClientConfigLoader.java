/*
 * Read-modify-write step for the bundle store. invoke reads the current JSON document, lets the
 * wrapped ConfigAction change it in place, then writes it back and returns the write's boolean
 * result. DeferredPrefsEditor passes it to BundleStore.withLock, so the whole cycle runs under
 * that lock.
 */
package app.norvovo.debug;

import android.content.Context;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class ClientConfigLoader implements Function0 {
    public final Context context;
    public final ConfigAction action;

    public ClientConfigLoader(Context context, ConfigAction configAction) {
        this.context = context;
        this.action = configAction;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        BundleStore bundleStore = BundleStore.INSTANCE;
        Context context = this.context;
        JSONObject read = BundleStore.INSTANCE.read(context);
        this.action.invoke(read);
        return Boolean.valueOf(BundleStore.write(context, read));
    }
}
