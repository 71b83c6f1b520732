/*
 * Queued operation that stores an int preference under a fixed key in the JSON document.
 * DeferredPrefsEditor.putInt creates it, and flush replays it in queue order. A JSONException is
 * rethrown unchecked.
 */
package app.norvovo.debug;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonIntPut implements Function1 {
    public final String key;
    public final int value;

    public JsonIntPut(String str, int i) {
        this.key = str;
        this.value = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            int i = this.value;
            // Stored as a JSON number; MergedSharedPreferences.getInt reads it back with optInt.
            jSONObject.put(this.key, i);
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
