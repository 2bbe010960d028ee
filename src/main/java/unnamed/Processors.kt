/*
 * Types a ProcessorFactory is assembled from, with CachedProvider memoising one provider so its
 * value is fetched once however many factories are built.
 */
package unnamed

import java.util.concurrent.Executor

interface ProcessorSource {
    fun get(): ProcessorFactory
}

/**
 * The caller's: gives a value each time it is asked.
 */
interface ValueProvider {
    fun get(): Any?
}

/**
 * Asks its provider once and gives that value from then on.
 */
class CachedProvider(provider: ValueProvider) {
    /**
     * Kotlin's lazy calls provider.get on first access only, synchronised, and keeps even a null
     * result, so the provider is never asked again.
     */
    private val value by lazy { provider.get() }

    fun get(): Any? {
        return value
    }
}

interface EventQueue

interface WorkScheduler

interface TimeSource

class ProcessorFactory(
    @JvmField val executor: Executor,
    @JvmField val eventQueue: EventQueue,
    @JvmField val scheduler: WorkScheduler,
    @JvmField val clock: TimeSource,
    @JvmField val uptimeClock: TimeSource
)
