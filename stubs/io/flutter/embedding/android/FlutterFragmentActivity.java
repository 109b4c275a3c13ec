// Stand-in for Flutter's FlutterFragmentActivity (the embedding is served by no registry here): a
// FragmentActivity (its stand-in) that makes a FlutterEngine in onCreate and hands it to
// configureFlutterEngine.
package io.flutter.embedding.android;

import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import androidx.fragment.app.FragmentActivity;

public class FlutterFragmentActivity extends FragmentActivity {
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
