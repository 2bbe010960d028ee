/*
 * Checks NativeBridgeHandler in three roles set up by bridge: building a node whose enabled flag
 * follows the registry, building a ProcessorFactory from five providers, and collecting channel
 * elements in batches. The channel tests share a sink and a collector that record into batches;
 * JUnit makes a new instance per test, so each test starts with an empty channel and buffer.
 */
package unnamed

import java.util.concurrent.Executor
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipelineTest {

    @Test
    fun nodeEnabledFollowsTheRegistry() {
        val registry = NodeRegistry(mapOf("run" to NodeMode.ENABLED, "skip" to NodeMode.DISABLED))
        val frame = object : FrameInfo {}
        // run is ENABLED, skip DISABLED and unknown absent from the registry, which gives no mode
        // and so false.
        val enabled = listOf("run", "skip", "unknown").map { key ->
            val result = bridge(object : NodeOwner {}, NodeSpec(4, key), object : EdgeSpec {}, NodeContext(registry),
                object : NodeFactory {}).buildNode(frame, emptyMap<Any, Any>(), emptyMap<Any, Any>())
            assertSame(frame, result.node)
            result.enabled
        }
        assertEquals(listOf(true, false, false), enabled)
    }

    @Test
    fun factoryAsksPlainProvidersEachTimeAndTheCachedOneOnce() {
        val asked = IntArray(5)
        val made = listOf(Executor { it.run() }, object : EventQueue {}, object : WorkScheduler {},
            object : TimeSource {}, object : TimeSource {})
        fun provider(index: Int) = object : ValueProvider {
            override fun get(): Any { asked[index]++; return made[index] }
        }
        val handler = bridge(provider(0), provider(1), CachedProvider(provider(2)), provider(3), provider(4))
        repeat(2) {
            // Each get builds a fresh factory, asking every provider again.
            with(handler.get()) { assertEquals(made, listOf(executor, eventQueue, scheduler, clock, uptimeClock)) }
        }
        // Plain providers are asked once per get, twice in all; the cached one only the first
        // time.
        assertEquals(listOf(2, 2, 1, 2, 2), asked.toList())
    }

    private class Item(val name: String) : QueueItem {
        override fun toString() = name
    }

    private val batches = ArrayList<String>()
    private val channel = bridge(
        object : EventSink {
            override fun emit(list: List<Any>) { batches.add("sink $list") }
        },
        object : BatchCollector {
            // The collector empties the buffer, so what it took is not sent again.
            override fun emit(buffer: ElementBuffer) { batches.add("collector $buffer"); buffer.clear() }
        },
        null, ChannelSource(), ElementBuffer())

    @Test
    fun collectorGetsWhatIsQueuedInOneBatch() = runBlocking {
        // The channel is unlimited, so offer succeeds while it is open.
        listOf("a", "b", "c").forEach { assertTrue(channel.offer(Item(it))) }
        val failure = runCatching {
            // runBlocking is single-threaded, so this close runs only once collectChunked suspends
            // waiting for more, after it has drained a, b and c.
            launch { (channel.settings as ChannelSource).close(false, null) }
            NativeBridgeHandler.collectChunked(channel)
        }.exceptionOrNull()
        // Closing without a cause ends the collection with ClosedReceiveChannelException, after
        // the three queued elements went to the collector as one batch.
        assertTrue(failure is ClosedReceiveChannelException)
        assertEquals(listOf("collector [a, b, c]"), batches)
        // Once closed, offer fails.
        assertFalse(channel.offer(Item("d")))
    }

    @Test
    fun failureSendsWhatIsLeftOnce() {
        (channel.extras as ElementBuffer).addLast(Item("a"))
        // a already sits in the buffer; b and c wait in the channel.
        channel.offer(Item("b"))
        channel.offer(Item("c"))
        channel.reportFailure(IllegalStateException())
        // A second failure adds no batch: the sink is told once, with the buffered a before the
        // queued b and c.
        channel.reportFailure(IllegalStateException())
        assertEquals(listOf("sink [a, b, c]"), batches)
    }
}
