// Stand-in for the Flutter engine's method channel: only what UniMiniProgramPlugin uses. Calls pass
// as MethodCall objects, with no byte encoding, to the BinaryMessenger that the host supplies.
package io.flutter.plugin.common

/** The Dart side's end of the channels. */
interface BinaryMessenger {
    /** The handler that takes the Dart side's calls on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from the plug-in to the Dart side, answered through [result] when one is given. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result?)
}

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key]: null when there are no arguments; other arguments than a map throw. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.send(name, MethodCall(method, arguments), callback)
}
