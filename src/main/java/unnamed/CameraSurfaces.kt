/*
 * Supporting types for linking camera surfaces in pairs: surface handles that users retain and
 * owners end through a settable future, callbacks told which surface ended, and the specs, ports
 * and consumers an output edge is linked with. Guava futures carry the work: FutureUtils and
 * CameraExecutors let a caller turn a consumer's ready future into a SurfaceLink with
 * LinkSurfacesFunction and deliver it through EdgeCallback on the main looper. MainThreadChecks
 * and StateChecks turn a broken precondition into an IllegalStateException through StateErrors.
 */
package unnamed

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size

import com.google.common.base.Function
import com.google.common.util.concurrent.FluentFuture
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import java.util.concurrent.Executor

/**
 * A camera surface. Each user retains it; its owner completes terminationFuture when it ends.
 */
class SurfaceHandle {
    /**
     * Raised by one on each retain call; nothing in this type lowers it.
     */
    @JvmField
    var useCount = 0
    /**
     * Listeners attached to this future are how users learn that the surface ended.
     */
    @JvmField
    val terminationFuture: SettableFuture<Void?> = SettableFuture.create()

    fun retain() {
        useCount++
    }
}

/**
 * The caller's: told which surface ended (0 main, 1 extra, 2 secondary).
 */
interface SurfaceCallback {
    fun onSurfaceReleased(which: Int)
}

interface SessionCallback

class SurfaceBundle(
    @JvmField val mainSurface: SurfaceHandle,
    @JvmField val extraSurface: SurfaceHandle?,
    @JvmField val secondarySurface: SurfaceHandle?,
    @JvmField val outputs: List<*>
)

class SurfaceSetup(
    @JvmField val bundle: SurfaceBundle?,
    @JvmField val primaryCallback: SurfaceCallback?,
    @JvmField val secondaryCallback: SurfaceCallback?
)

/**
 * Wraps a callback and its surface number as a Runnable so it can be queued on an executor; with a
 * null callback, run does nothing.
 */
class SurfaceReleaseListener(private val callback: SurfaceCallback?, private val which: Int) : Runnable {

    override fun run() {
        callback?.onSurfaceReleased(which)
    }
}

object MainThreadChecks {

    @JvmStatic
    fun check() {
        // Fails unless the calling thread's looper is the main looper; a thread with no looper
        // gets null from myLooper and so fails too.
        StateChecks.check("Not in application's main thread", Looper.myLooper() == Looper.getMainLooper())
    }
}

object StateChecks {

    @JvmStatic
    fun check(message: String, ok: Boolean) {
        // Raises through StateErrors, so a false condition always ends in IllegalStateException
        // with the given message.
        if (!ok) {
            StateErrors.raise(message)
        }
    }
}

object DebugLog {

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}

object CameraExecutors {

    @JvmStatic
    fun mainThreadExecutor(): Executor {
        // Each execute posts the command through a new Handler on the main looper, so it runs
        // later on the main thread and never inline, even when called from there.
        return Executor { command -> Handler(Looper.getMainLooper()).post(command) }
    }
}

object FutureUtils {

    @JvmStatic
    fun <V> wrap(future: ListenableFuture<V>): FluentFuture<V> {
        return FluentFuture.from(future)
    }

    @JvmStatic
    fun <I, O> transform(input: ListenableFuture<I>, function: Function<in I, out O>, executor: Executor): ListenableFuture<O> {
        // The function runs on executor once input succeeds; a failure of input passes to the
        // result unchanged.
        return Futures.transform(input, function, executor)
    }

    @JvmStatic
    fun <V> addCallback(future: ListenableFuture<V>, callback: FutureCallback<in V>, executor: Executor) {
        Futures.addCallback(future, callback, executor)
    }
}

interface CameraHandle

class SurfaceSpec(
    @JvmField val resolution: Size,
    @JvmField val crop: Rect,
    @JvmField val camera: CameraHandle?,
    @JvmField val rotation: Int,
    @JvmField val mirroring: Boolean
)

class OutputPort(
    @JvmField val crop: Rect,
    @JvmField val rotation: Int,
    @JvmField val mirroring: Boolean,
    @JvmField val format: Int
)

/**
 * The primary port's format, crop and rotation and the secondary port's rotation end up in the
 * link, as CameraTest checks.
 */
class EdgeKey(@JvmField val primaryOutputPort: OutputPort, @JvmField val secondaryOutputPort: OutputPort)

/**
 * What an output edge's consumer gets once it is ready: the pixel format and both surfaces' specs.
 */
class SurfaceLink(@JvmField val format: Int, @JvmField val primarySpec: SurfaceSpec, @JvmField val secondarySpec: SurfaceSpec)

/**
 * The caller's consumer of an output edge.
 */
interface EdgeConsumer {
    fun readyFuture(): ListenableFuture<*>

    fun link(link: SurfaceLink)
}

/**
 * usesCamera decides whether this edge's spec in the link carries the camera handle; linked and
 * closed stop a second link and use after close.
 */
class OutputEdge(@JvmField val spec: SurfaceSpec, @JvmField val usesCamera: Boolean, @JvmField val consumer: EdgeConsumer) {
    @JvmField
    var linked = false
    @JvmField
    var closed = false

    fun checkNotClosed() {
        StateChecks.check("Edge is already closed.", !closed)
    }
}

class LinkSurfacesFunction(
    edge: OutputEdge,
    consumer: EdgeConsumer,
    private val format: Int,
    private val primarySpec: SurfaceSpec,
    private val secondarySpec: SurfaceSpec
) : Function<Any?, SurfaceLink> {

    /**
     * The future's value is ignored: the link is built only from the format and specs given at
     * construction, so every input gives an equal link.
     */
    override fun apply(input: Any?): SurfaceLink {
        return SurfaceLink(format, primarySpec, secondarySpec)
    }
}

/**
 * Hands the link to the edge's consumer, or logs why it failed.
 */
class EdgeCallback(handler: NativeBridgeHandler, private val edge: OutputEdge, code: Int, flag: Boolean) :
    FutureCallback<SurfaceLink> {

    override fun onSuccess(result: SurfaceLink) {
        edge.consumer.link(result)
    }

    /**
     * A failure never reaches the consumer; it is only logged.
     */
    override fun onFailure(t: Throwable) {
        Log.e("DualSurfaceProcessorNode", "Failed to link the output edge consumer.", t)
    }
}
