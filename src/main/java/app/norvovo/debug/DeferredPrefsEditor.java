/*
 * SharedPreferences.Editor that splits writes by key. Keys accepted by BundleStore.isAllowedKey
 * are queued as JSON operations in pendingOps. All other keys, and every string set, go straight
 * to the wrapped editor. On apply or commit, flush runs first: a pending clear resets the bundle
 * store, then the queued operations are replayed onto the stored document in one
 * read-modify-write. Only after that is the delegate applied or committed, so bundle changes are
 * written before, and separately from, the delegate's.
 */
package app.norvovo.debug;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Set;

public final class DeferredPrefsEditor implements SharedPreferences.Editor {
    /**
     * Set by clear and consumed by flush; it marks that the bundle store must be wiped before the
     * queued operations are applied.
     */
    public boolean cleared;
    public final Context context;
    public final SharedPreferences.Editor delegate;
    /**
     * Plain ArrayList of Function1 operations that each change the JSON document. ConfigAction
     * kind 2 iterates it, and flush empties it, without any lock of its own.
     */
    public final ArrayList pendingOps;

    public DeferredPrefsEditor(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.delegate = editor;
        this.pendingOps = new ArrayList();
    }

    /**
     * pendingOps and cleared are reset once they reach the store, so a second apply or commit on
     * the same editor sends only what was queued since.
     */
    public final void flush() {
        // The reset runs before the queue, so puts made after clear() in the same edit survive.
        // This matches the Editor rule that clear takes effect first, whatever the call order.
        if (this.cleared) {
            BundleStore bundleStore = BundleStore.INSTANCE;
            Context context = this.context;
            // Synchronizing on the BundleStore instance serializes flushes from different editors
            // around withLock.
            synchronized (bundleStore) {
                BundleStore.withLock(context, new ClientConfigReset(context, 0));
            }
            this.cleared = false;
        }
        // With nothing queued, the store is neither read nor written.
        if (this.pendingOps.isEmpty()) {
            return;
        }
        BundleStore bundleStore = BundleStore.INSTANCE;
        Context context = this.context;
        // Kind 2 makes the loader replay this editor's pendingOps onto the freshly read document.
        ConfigAction configAction = new ConfigAction(2, this);
        synchronized (bundleStore) {
            BundleStore.withLock(context, new ClientConfigLoader(context, configAction));
        }
        // The queue is emptied only after withLock returns, so if the write throws, the queued
        // operations are kept.
        this.pendingOps.clear();
    }

    @Override // android.content.SharedPreferences.Editor
    public final void apply() {
        flush();
        // Bundle keys are already written synchronously by flush, even though the delegate applies
        // asynchronously.
        this.delegate.apply();
    }

    @Override // android.content.SharedPreferences.Editor
    public final SharedPreferences.Editor clear() {
        this.cleared = true;
        // The delegate is cleared too, so keys that are not bundle keys are also wiped when the
        // edit is applied or committed.
        this.delegate.clear();
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public final boolean commit() {
        flush();
        // Returns only the delegate's result; a failed bundle write is not reflected in it.
        return this.delegate.commit();
    }

    @Override // android.content.SharedPreferences.Editor
    public final SharedPreferences.Editor putBoolean(String str, boolean z) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (BundleStore.isAllowedKey(str)) {
            this.pendingOps.add(new JsonBooleanPut(str, z));
            return this;
        }
        this.delegate.putBoolean(str, z);
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public final SharedPreferences.Editor putFloat(String str, float f) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (BundleStore.isAllowedKey(str)) {
            // The float is queued as a JsonDoublePut, so the document holds a double;
            // MergedSharedPreferences.getFloat narrows it back.
            this.pendingOps.add(new JsonDoublePut(str, f));
            return this;
        }
        this.delegate.putFloat(str, f);
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public final SharedPreferences.Editor putInt(String str, int i) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (BundleStore.isAllowedKey(str)) {
            this.pendingOps.add(new JsonIntPut(str, i));
            return this;
        }
        this.delegate.putInt(str, i);
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public final SharedPreferences.Editor putLong(String str, long j) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (BundleStore.isAllowedKey(str)) {
            this.pendingOps.add(new JsonLongPut(str, j));
            return this;
        }
        this.delegate.putLong(str, j);
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public final SharedPreferences.Editor putString(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (BundleStore.isAllowedKey(str)) {
            // Arguments go value first and key second, matching JsonStringPut's constructor.
            this.pendingOps.add(new JsonStringPut(str2, str));
            return this;
        }
        this.delegate.putString(str, str2);
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public final SharedPreferences.Editor putStringSet(String str, Set set) {
        Intrinsics.checkNotNullParameter(str, "key");
        // String sets skip the bundle check and always go to the delegate, even for bundle keys.
        this.delegate.putStringSet(str, set);
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public final SharedPreferences.Editor remove(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (BundleStore.isAllowedKey(str)) {
            // Removing a bundle key is queued as ConfigAction kind 1, so it runs in order with the
            // puts.
            this.pendingOps.add(new ConfigAction(1, str));
            return this;
        }
        this.delegate.remove(str);
        return this;
    }
}
