/*
 * SharedPreferences view that routes each key by BundleStore.isAllowedKey. Allowed keys are read
 * from the JSON document returned by BundleStore.read; all other keys are read from the wrapped
 * preferences. edit returns a DeferredPrefsEditor that applies the same split to writes. String
 * sets and change listeners always go to the delegate, so listeners are told only of changes the
 * delegate itself records.
 */
package app.norvovo.debug;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MergedSharedPreferences implements SharedPreferences {
    public final Context context;
    public final SharedPreferences delegate;

    public MergedSharedPreferences(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        this.delegate = sharedPreferences;
    }

    @Override // android.content.SharedPreferences
    public final boolean contains(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        // For a bundle key only the document is consulted, even if the delegate also holds a value
        // under that key.
        return BundleStore.isAllowedKey(str) ? bundleStore.read(this.context).has(str) : this.delegate.contains(str);
    }

    @Override // android.content.SharedPreferences
    public final SharedPreferences.Editor edit() {
        SharedPreferences.Editor editor = this.delegate.edit();
        Intrinsics.checkNotNullExpressionValue(editor, "edit(...)");
        // Each edit gets a fresh DeferredPrefsEditor wrapping a fresh delegate editor, so queued
        // bundle operations are never shared between edits.
        return new DeferredPrefsEditor(this.context, editor);
    }

    @Override // android.content.SharedPreferences
    public final Map getAll() {
        // Copies the delegate's map, so the removals below do not touch it.
        HashMap hashMap = new HashMap(this.delegate.getAll());
        JSONObject load = BundleStore.INSTANCE.read(this.context);
        // For every key in BundleStore.prefKeys, any delegate value is dropped and replaced by the
        // document's value when present. A bundle key missing from the document is therefore
        // absent from the result. Values come back as the document's JSON types, not necessarily
        // the types the delegate would return.
        for (String str : (List<String>) BundleStore.prefKeys) {
            hashMap.remove(str);
            if (load.has(str)) {
                hashMap.put(str, load.opt(str));
            }
        }
        return hashMap;
    }

    @Override // android.content.SharedPreferences
    public final boolean getBoolean(String str, boolean z) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (!BundleStore.isAllowedKey(str)) {
            return this.delegate.getBoolean(str, z);
        }
        // A stored string "true" or "false" also converts; any other type yields the default.
        return bundleStore.read(this.context).optBoolean(str, z);
    }

    @Override // android.content.SharedPreferences
    public final float getFloat(String str, float f) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (!BundleStore.isAllowedKey(str)) {
            return this.delegate.getFloat(str, f);
        }
        // The document holds doubles, and the cast narrows them back. For example, a stored
        // 0.10000000149011612 returns 0.1f.
        return (float) bundleStore.read(this.context).optDouble(str, f);
    }

    @Override // android.content.SharedPreferences
    public final int getInt(String str, int i) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (!BundleStore.isAllowedKey(str)) {
            return this.delegate.getInt(str, i);
        }
        // optInt converts other numbers and numeric strings by truncation; for example, a stored
        // 3.9 returns 3.
        return bundleStore.read(this.context).optInt(str, i);
    }

    @Override // android.content.SharedPreferences
    public final long getLong(String str, long j) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (!BundleStore.isAllowedKey(str)) {
            return this.delegate.getLong(str, j);
        }
        return bundleStore.read(this.context).optLong(str, j);
    }

    @Override // android.content.SharedPreferences
    public final String getString(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "key");
        BundleStore bundleStore = BundleStore.INSTANCE;
        if (!BundleStore.isAllowedKey(str)) {
            return this.delegate.getString(str, str2);
        }
        JSONObject load = bundleStore.read(this.context);
        // The has() check keeps a null default intact. Without it, a missing key with a null
        // default would come back as "" instead of null. When the key is present, a non-string
        // value is returned in its text form.
        return !load.has(str) ? str2 : load.optString(str, str2 != null ? str2 : "");
    }

    @Override // android.content.SharedPreferences
    public final Set getStringSet(String str, Set set) {
        Intrinsics.checkNotNullParameter(str, "key");
        // String sets are never routed to the bundle store, matching
        // DeferredPrefsEditor.putStringSet.
        return this.delegate.getStringSet(str, set);
    }

    @Override // android.content.SharedPreferences
    public final void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.delegate.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override // android.content.SharedPreferences
    public final void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.delegate.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }
}
