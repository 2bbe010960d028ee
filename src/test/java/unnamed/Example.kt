/*
 * Drives a fresh handler with only an application context set, printing how it answers each
 * method.
 */
package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the Flutter engine's part of the method channel: sends a few calls to the handler and
 * prints each answer. Run with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val handler = NativeBridgeHandler()
        handler.timestamps = RuntimeEnvironment.getApplication()
        // nothing is a name the handler does not know, so its line prints the notImplemented
        // reply.
        for (method in listOf("getAll", "pause", "nothing")) {
            handler.onMethodCall(PlatformCall(method, null), object : PlatformResult {
                override fun success(value: Any?) = println("$method -> $value")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
    }
}
