/*
 * The method-channel contract: an engine passes each call with its reply object to a
 * PlatformCallHandler, which answers with success or notImplemented.
 */
package unnamed

/**
 * The method channel role: the engine hands each call and its reply to onMethodCall.
 */
interface PlatformCallHandler {
    fun onMethodCall(call: PlatformCall, result: PlatformResult)
}

/**
 * One call from the engine: the method's name and its arguments by key.
 */
class PlatformCall(@JvmField val method: String, @JvmField val arguments: Map<String, Any?>?) {

    fun argument(key: String): Any? {
        // Null both when the call has no arguments and when the key is absent.
        return arguments?.get(key)
    }
}

/**
 * The reply to one call, implemented by the engine.
 */
interface PlatformResult {
    fun success(value: Any?)

    fun notImplemented()
}
