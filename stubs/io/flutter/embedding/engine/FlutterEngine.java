// Stand-in for Flutter's engine: holds the Dart executor whose messenger joins the platform and Dart sides.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Built with no Context, unlike Flutter's FlutterEngine, whose constructors take one.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
