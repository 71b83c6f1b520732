/*
 * Gives the app one client id per install, kept in the preferences passed in.
 */
package util;

import android.content.SharedPreferences;
import android.content.Context;

import java.util.UUID;

public final class DeviceIds {
    private DeviceIds() {}

    /** The stored client_id, made once as a random UUID and stored. */
    public static synchronized String deviceId(Context context, SharedPreferences prefs) {
        String id = prefs.getString("client_id", "");
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("client_id", id).commit();
        }
        return id;
    }
}
