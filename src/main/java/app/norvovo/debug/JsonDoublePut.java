package app.norvovo.debug;

import checks.Guards;
import common.VoidResult;
import lambdas.UnaryFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queued op that sets key to a float in a JSON document, replacing any earlier value.
 */
public final class JsonDoublePut implements UnaryFunction {
    public final String key;
    public final float value;

    public JsonDoublePut(String str, float f) {
        this.key = str;
        this.value = f;
    }

    @Override // lambdas.UnaryFunction
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            Guards.checkParam("it", jSONObject);
            // Widened because JSONObject stores floating values as double. For example, 0.1f
            // becomes 0.10000000149011612.
            double asDouble = this.value;
            jSONObject.put(this.key, asDouble);
            return VoidResult.INSTANCE;
        } catch (JSONException e) {
            // JSONException, for instance from a NaN or infinite value, escapes unchecked because
            // invoke declares no checked exceptions.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
