// Stand-in for Flutter's Dart executor: gives the messenger that carries channel messages.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    /**
     * This is a separate messenger object, unlike Flutter's DartExecutor, which is itself a
     * BinaryMessenger.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
