/*
 * An unbounded element channel and the pieces chunked collection works with: a null check, the
 * buffer taken elements wait in, the collector fed from that buffer and the sink that gets the
 * last batch. DoneMarker is returned in place of an element when the channel has none or is
 * closed.
 */
package unnamed

import kotlinx.coroutines.channels.Channel

/**
 * The caller's element type.
 */
interface QueueItem

/**
 * Stands for "no element": nothing waiting, or a channel that takes no more.
 */
object DoneMarker

fun requireDataNotNull(item: Any?) {
    if (item == null) {
        throw NullPointerException("Channel element is null")
    }
}

/**
 * The caller's sink for the final batch.
 */
interface EventSink {
    fun emit(list: List<Any>)
}

/**
 * The caller's collector; it may take elements out of the buffer.
 */
interface BatchCollector {
    fun emit(buffer: ElementBuffer)
}

/**
 * As an ArrayDeque it rejects null elements with NullPointerException.
 */
class ElementBuffer : java.util.ArrayDeque<Any>() {
    val count: Int
        get() = size
}

/**
 * An unbounded channel of elements.
 */
class ChannelSource {
    private val channel = Channel<QueueItem>(Channel.UNLIMITED)

    suspend fun receive(): QueueItem {
        return channel.receive()
    }

    fun poll(): Any {
        val result = channel.tryReceive()
        // A failed tryReceive covers both an empty and a closed channel, and both give DoneMarker,
        // so a caller cannot tell them apart here.
        return if (result.isSuccess) result.getOrThrow() else DoneMarker
    }

    fun trySend(item: QueueItem): Any {
        // The channel is unlimited, so a send fails only once it is closed.
        return if (channel.trySend(item).isSuccess) item else DoneMarker
    }

    /**
     * Closes the channel with cause; true only when this call closed it.
     */
    fun close(flag: Boolean, cause: Throwable?): Boolean {
        return channel.close(cause)
    }
}
