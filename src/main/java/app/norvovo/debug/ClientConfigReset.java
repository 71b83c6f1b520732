/*
 * Task that resets the client config store when kind is 0. It deletes the store file and a file
 * named clientconfig_store.bin in the app's files directory. It then removes every key in
 * BundleStore.prefKeys from the secure preferences and writes an empty JSON document. Any other
 * kind does nothing and returns null. DeferredPrefsEditor.flush runs it under BundleStore.withLock
 * after the editor was cleared.
 */
package app.norvovo.debug;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * Kind 0 wipes the client config store.
 */
public final class ClientConfigReset implements Function0 {
    public final int kind;
    public final Context context;

    public ClientConfigReset(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Context context = this.context;
        switch (this.kind) {
            case 0:
                BundleStore bundleStore = BundleStore.INSTANCE;
                // Each cleanup step has its own catch, so a failure in one step does not skip the
                // next, and the final write still runs.
                try {
                    BundleStore.storeFile(context).delete();
                } catch (Exception unused) {
                }
                try {
                    new File(context.getApplicationContext().getFilesDir(), "clientconfig_store.bin").delete();
                } catch (Exception unused2) {
                }
                try {
                    SharedPreferences.Editor edit = ((SharedPreferences) SecurePrefs.INSTANCE.getPrefs(context)).edit();
                    Iterator it = ((List<String>) BundleStore.prefKeys).iterator();
                    while (it.hasNext()) {
                        edit.remove((String) it.next());
                    }
                    // commit writes synchronously, so these keys are gone before the empty
                    // document is written.
                    edit.commit();
                } catch (Exception unused3) {
                }
                // The result is the write's success flag, boxed as a Boolean.
                return Boolean.valueOf(BundleStore.write(context, new JSONObject()));
        }
        return null;
    }
}
