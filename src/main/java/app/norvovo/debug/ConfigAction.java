/*
 * Function object whose behaviour is chosen by kind. Kind 0 returns an item of the JSONArray
 * payload at the given index via NorvovoVpnService.jsonArrayItem. Kind 1 removes the payload
 * string as a key from the given JSON object. Kind 2 replays every queued operation of a
 * DeferredPrefsEditor payload onto the given document. Any other kind returns null. The payload
 * type must match the kind, or the cast throws ClassCastException.
 */
package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigAction implements Function1 {
    // Selects which of the merged actions this instance performs.
    public final int kind;
    public final Object payload;

    public ConfigAction(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                int intValue = (Integer) obj;
                return NorvovoVpnService.jsonArrayItem((JSONArray) this.payload, intValue);
            case 1:
                JSONObject jSONObject = (JSONObject) obj;
                Intrinsics.checkNotNullParameter(jSONObject, "it");
                // DeferredPrefsEditor.remove creates this kind; removing a key that is absent
                // leaves the document unchanged.
                jSONObject.remove((String) this.payload);
                return Unit.INSTANCE;
            case 2:
                JSONObject jSONObject2 = (JSONObject) obj;
                Intrinsics.checkNotNullParameter(jSONObject2, "doc");
                DeferredPrefsEditor deferredPrefsEditor = (DeferredPrefsEditor) this.payload;
                // Operations run in the order they were queued, so a later put or remove of the
                // same key wins.
                Iterator it = deferredPrefsEditor.pendingOps.iterator();
                Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
                while (it.hasNext()) {
                    Object next = it.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    ((Function1) next).invoke(jSONObject2);
                }
                return Unit.INSTANCE;
        }
        return null;
    }
}
