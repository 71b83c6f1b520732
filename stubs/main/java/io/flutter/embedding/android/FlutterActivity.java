// Stand-in for the Flutter embedding (not served by any registry here): the host that runs the Dart UI.
// Only what the project calls. On create it makes a FlutterEngine and lets the activity configure it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine whose messenger carries the Dart side's channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
