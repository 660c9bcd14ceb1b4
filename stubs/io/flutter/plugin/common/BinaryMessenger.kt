// Stand-in for the Flutter engine's messenger: it keeps each channel's handler by name, and the
// Dart side (a test) sends a MethodCall to a channel and gets its answer. No codecs, no threads.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** A channel with no handler answers notImplemented, as the engine does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
