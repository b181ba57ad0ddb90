// Stand-in for the Flutter engine (a host that no registry here serves): its Dart executor's messenger,
// on which the app registers its channels and through which the Dart side calls them.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
