/*
 * Plain value types for audio and camera output settings, plus the helpers that raise
 * IllegalArgumentException and IllegalStateException with a given message; StateErrors backs every
 * StateChecks failure.
 */
package unnamed

class AudioSettings(
    @JvmField val audioSource: Int,
    @JvmField val captureSampleRate: Int,
    @JvmField val encodeSampleRate: Int,
    @JvmField val channelCount: Int,
    @JvmField val audioFormat: Int
)

/**
 * A dynamic range that an output is configured with.
 */
class ColorRange

class OutputConfig(
    @JvmField val surface: SurfaceHandle,
    @JvmField val sharedSurfaces: List<*>,
    @JvmField val mirrorMode: Int,
    @JvmField val surfaceGroupId: Int,
    @JvmField val dynamicRange: ColorRange
)

object ArgumentErrors {

    @JvmStatic
    fun raise(message: String) {
        throw IllegalArgumentException(message)
    }
}

object StateErrors {

    @JvmStatic
    fun raise(message: String) {
        throw IllegalStateException(message)
    }
}
