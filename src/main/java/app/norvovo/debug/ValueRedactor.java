package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class ValueRedactor implements Function1 {
    public final int kind;

    public ValueRedactor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object o) {
        // kind picks the mapping: 1 formats a map entry, any other value formats a Byte.
        switch (kind) {
            case 1:
                return NorvovoVpnService.formatEntry((Map.Entry) o);
            default:
                return NorvovoVpnService.formatByte((Byte) o);
        }
    }
}
