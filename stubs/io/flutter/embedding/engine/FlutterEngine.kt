// Stand-in for the Flutter engine, which no registry serves: it runs no Dart code and only carries
// the messenger through which the Dart side's calls reach the channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
