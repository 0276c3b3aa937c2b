// Stand-in for the Flutter engine's BinaryMessenger, which no registry serves: it holds the handlers
// by channel name, and the Dart side's part (the example and the tests) delivers calls through it.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Delivers [call] to the handler on [channel]; a channel without one answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
