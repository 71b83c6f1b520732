package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

import java.util.Map;

public final class ValueRedactor implements q0.l_2 {
    public final int kind;

    public ValueRedactor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object g(Object o) {
        // kind picks the mapping: 0 redacts a key/value match, 1 formats a map entry, any other
        // value formats a Byte.
        switch (kind) {
            case 0: {
                // Replaces the value of a `"key": "value"` match unless the key is on the keep list.
                x0.e_2 match = (x0.e_2) o;
                if (match.c == null) {
                    match.c = new x0.d_2(match);
                }
                x0.d_2 groups = match.c;
                // Group 1 is the key name, despite the variable name.
                String value = (String) groups.get(1);
                if (DebugExporter.publicKeyNames.contains(value)) {
                    return match.a.group();
                }
                // Rebuilt with one space after the colon, whatever spacing the match had.
                return "\"" + value + "\": \"<redacted>\"";
            }
            case 1:
                return NorvovoVpnService.formatEntry((Map.Entry) o);
            default:
                return NorvovoVpnService.formatByte((Byte) o);
        }
    }
}
