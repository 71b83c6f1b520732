// Stand-in for libXray, the Xray engine (Go, not rebuilt). It answers the request JSON
// {apiVersion, method, payload} with {success, data, error} for runXray, stopXray, getXrayState and
// xrayVersion, keeping the running state and the config it runs. A routing rule naming geoip: or
// geosite: needs geoip.dat or geosite.dat in the request's datDir. It carries no traffic.
package libXray;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    public static final String VERSION = "stand-in-1.0";
    private static boolean running;
    private static String config = "";

    private LibXray() {}

    public static synchronized String invoke(String request) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject req = new JSONObject(request);
            JSONObject payload = req.optJSONObject("payload");
            JSONObject data = new JSONObject();
            switch (req.optString("method")) {
                case "runXray":
                    if (running) throw new IllegalStateException("xray is already running");
                    String xrayJson = payload == null ? "" : payload.optString("xrayJson");
                    JSONObject routing = new JSONObject(xrayJson).optJSONObject("routing");
                    JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
                    for (int i = 0; rules != null && i < rules.length(); i++) {
                        for (String dat : new String[] {"geoip", "geosite"}) {
                            File file = new File(payload.optString("datDir"), dat + ".dat");
                            if (rules.get(i).toString().contains("\"" + dat + ":") && !file.isFile()) {
                                throw new IllegalStateException("failed to open " + file);
                            }
                        }
                    }
                    config = xrayJson;
                    // Only the state is recorded: unlike the real engine, no inbound ports open
                    // and nothing runs.
                    running = true;
                    break;
                case "stopXray":
                    if (!running) throw new IllegalStateException("xray is not running");
                    running = false;
                    break;
                case "getXrayState":
                    data.put("running", running);
                    data.put("config", running ? config : "");
                    break;
                case "xrayVersion":
                    data.put("version", VERSION);
                    break;
                default:
                    throw new IllegalArgumentException("unknown method: " + req.optString("method"));
            }
            resp.put("success", true).put("data", data);
        } catch (Exception e) {
            try {
                resp.put("success", false).put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        return resp.toString();
    }
}
