/*
 * Queued operation for a string preference, created by DeferredPrefsEditor.putString and replayed
 * by flush. Its constructor takes the value first and the key second, the reverse of the other put
 * operations. Because a null value deletes the key, putString(key, null) acts like remove(key). A
 * JSONException is rethrown unchecked.
 */
package app.norvovo.debug;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonStringPut implements Function1 {
    public final String value;
    public final String key;

    /**
     * Parameters are (value, key); swapping them at a call site would store the data under the
     * value's text as its key.
     */
    public JsonStringPut(String str, String str2) {
        this.value = str;
        this.key = str2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            String str = this.value;
            String key = this.key;
            // A null value removes the key instead of storing it
            if (str == null) {
                jSONObject.remove(key);
            } else {
                jSONObject.put(key, str);
            }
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
