// Stand-in for Flutter's FlutterFragmentActivity (the embedding is served by no registry here): a
// FragmentActivity (the j2.y_2 stand-in) that makes a FlutterEngine in onCreate and hands it to
// configureFlutterEngine.
package io.flutter.embedding.android;

import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import j2.y_2;

public class FlutterFragmentActivity extends y_2 {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
