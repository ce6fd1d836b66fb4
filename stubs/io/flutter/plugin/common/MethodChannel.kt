/*
 * Stand-in for Flutter's engine (io.flutter), which can't be had here: method channels carried in
 * memory instead of as encoded bytes. BinaryMessenger also plays the Dart side: invokeFromDart
 * sends a call to the Android handler and gives back its reply as Dart's invokeMethod would, and
 * toDart keeps every call that Android sent to the Dart side.
 */
package io.flutter.plugin.common

/** Marker of the codec that a platform view factory names; nothing is encoded here. */
interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under key when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?
}

/** Dart's PlatformException: the Android side answered with an error. */
class PlatformException(val code: String, message: String?, val details: Any?) : RuntimeException("$code: $message")

/** Dart's MissingPluginException: no handler, or the handler answered notImplemented. */
class MissingPluginException(message: String) : RuntimeException(message)

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Every call that Android sent to the Dart side, as channel name and call, in order. */
    val toDart = mutableListOf<Pair<String, MethodCall>>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side's invokeMethod: the Android handler's success value, or its error thrown. */
    fun invokeFromDart(channel: String, method: String, arguments: Any? = null): Any? {
        val handler = handlers[channel] ?: throw MissingPluginException("No handler on channel $channel")
        val reply = Reply()
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return when {
            !reply.answered -> throw IllegalStateException("No reply to $method on $channel")
            reply.missing -> throw MissingPluginException("No implementation for $method on $channel")
            reply.errorCode != null -> throw PlatformException(reply.errorCode!!, reply.errorMessage, reply.value)
            else -> reply.value
        }
    }

    private class Reply : MethodChannel.Result {
        var answered = false
        var missing = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null

        override fun success(result: Any?) { answered = true; value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true; this.errorCode = errorCode; this.errorMessage = errorMessage; value = errorDetails
        }

        override fun notImplemented() { answered = true; missing = true }
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** As in Flutter, an exception thrown by the handler is answered as an error "error". */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setHandler(name, handler?.let {
            MethodCallHandler { call, result ->
                try {
                    it.onMethodCall(call, result)
                } catch (exception: RuntimeException) {
                    result.error("error", exception.message, null)
                }
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart += name to MethodCall(method, arguments)
    }
}
