/*
 * Queued operation that stores a float preference in a JSON document as a double under a fixed
 * key. DeferredPrefsEditor.putFloat creates it. A checked JSONException is rethrown unchecked
 * through the generic helper.
 */
package app.norvovo.debug;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonDoublePut implements Function1 {
    public final String key;
    public final float value;

    public JsonDoublePut(String str, float f) {
        this.key = str;
        this.value = f;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            // Widening keeps the float's exact binary value. For example, 0.1f becomes
            // 0.10000000149011612, not 0.1.
            double asDouble = this.value;
            // JSONObject.put with a double rejects NaN and infinities with a JSONException, which
            // reaches the caller of flush.
            jSONObject.put(this.key, asDouble);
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
