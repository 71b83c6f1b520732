/*
 * Replies and service steps posted to the main thread, where kind decides how the three Object
 * slots are cast. Kind 0 answers an uploaded export with bytes, sent true and via. Kind 1 opens a
 * share sheet for the zip and answers with bytes and sent false. Kind 2 reports a resolve failure
 * to the stream and the call. Kinds 3 and 4 pass their slots on to NorvovoVpnService. Each
 * constructor fills the slots in its own order, so a slot's meaning depends on which constructor
 * built the task.
 */
package app.norvovo.debug;

import android.content.SharedPreferences;

import app.norvovo.vpn.NorvovoVpnService;
import app.norvovo.vpn.MainActivity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Main-thread replies for the debug export and link resolving, plus posted
 * service steps, chosen by kind.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    /**
     * Generic constructor with slot order tertiary, secondary, primary. CommandTask builds kind 0
     * as (result, zip, via), giving tertiary result, secondary zip and primary via, as case 0
     * expects.
     */
    public UiTask(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.tertiary = obj;
        this.secondary = obj2;
        this.primary = obj3;
    }

    @Override
    public final void run() {
        Object obj = this.secondary;
        Object obj2 = this.tertiary;
        Object obj3 = this.primary;
        switch (this.kind) {
            case 0:
                File zip = (File) obj;
                Pair[] pairs = new Pair[3];
                // bytes is read when the reply is built, after the upload.
                Pair pair = new Pair("bytes", Long.valueOf(zip.length()));
                pairs[0] = pair;
                pairs[1] = new Pair("sent", Boolean.TRUE);
                String via = (String) obj3;
                pairs[2] = new Pair("via", via);
                int mapCapacity = MapsKt.mapCapacity(pairs.length);
                // A LinkedHashMap keeps the keys in insertion order: bytes, sent, then via.
                LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity);
                MapsKt.putAll(linkedHashMap, pairs);
                ((MethodChannel.Result) obj2).success(linkedHashMap);
                return;
            case 1:
                VpnController plugin = (VpnController) obj3;
                File file = (File) obj;
                MethodChannel.Result result = (MethodChannel.Result) obj2;
                try {
                    MainActivity activity = plugin.activity;
                    // startActivity returning does not mean the user shared the file; sent false
                    // only says no upload happened.
                    activity.startActivity(DebugExporter.buildShareIntent(activity, file));
                    Pair[] sharedPairs = new Pair[2];
                    Pair sizePair = new Pair("bytes", Long.valueOf(file.length()));
                    sharedPairs[0] = sizePair;
                    // The sent-false reply has no via key, unlike the uploaded reply.
                    sharedPairs[1] = new Pair("sent", Boolean.FALSE);
                    int sharedCapacity = MapsKt.mapCapacity(sharedPairs.length);
                    LinkedHashMap sharedReply = new LinkedHashMap(sharedCapacity);
                    MapsKt.putAll(sharedReply, sharedPairs);
                    result.success(sharedReply);
                    return;
                } catch (Exception e) {
                    // Any exception from building or starting the share intent, such as
                    // ActivityNotFoundException, fails the call with share_failed.
                    result.error("share_failed", e.getMessage(), null);
                    return;
                }
            case 2:
                // Slots come from the three-argument resolve constructor: secondary is the
                // controller, primary the exception, tertiary the result.
                EventChannel.EventSink sink = ((VpnController) obj).eventSink;
                Exception error = (Exception) obj3;
                if (sink != null) {
                    sink.success("error: " + error.getMessage());
                }
                ((MethodChannel.Result) obj2).error("RESOLVE_FAILED", error.getMessage(), null);
                return;
            case 3:
                // Kind 3 is reached only through the generic constructor, with primary as prefs,
                // tertiary as the retry and secondary as the service.
                SharedPreferences prefs = (SharedPreferences) obj3; 
                NorvovoVpnService.handleProvisionRequest((AwgProvisionRetry) obj2, (NorvovoVpnService) obj, prefs);
                return;
            case 4:
                String err = (String) obj;
                // With the (service, message, code) constructor this passes service, message and
                // then code, with the code read into err.
                NorvovoVpnService.deliverMessage((NorvovoVpnService) obj2, (String) obj3, err);
                return;
        }
    }

    /** Reports a failed link resolve to the status stream and the caller. */
    public UiTask(VpnController plugin, Exception error, MethodChannel.Result result) {
        this.kind = 2;
        this.secondary = plugin;
        this.primary = error;
        this.tertiary = result;
    }

    /** Hands two strings to the service on the posting thread. */
    public UiTask(NorvovoVpnService service, String message, String code) {
        this.kind = 4;
        this.tertiary = service;
        this.primary = message;
        this.secondary = code;
    }

    /** Shares the debug zip when it could not be uploaded. */
    public UiTask(VpnController plugin, File zipFile, MethodChannel.Result result) {
        // Slots are primary controller, secondary zip and tertiary result, matching the casts in
        // case 1.
        this.kind = 1;
        this.primary = plugin;
        this.secondary = zipFile;
        this.tertiary = result;
    }
}
