/*
 * Checks the camera helpers of a NativeBridgeHandler whose fields bridge fills: settings builders
 * that name every bad value at once, surface listeners that retain surfaces and report ended ones
 * on the main looper, and output-edge linking that builds the SurfaceLink from the edge key's
 * ports and both edges' specs, once only.
 */
package unnamed

import android.graphics.Rect
import android.os.Looper
import android.util.Size
import com.google.common.util.concurrent.Futures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    @Test
    fun audioSettingsNameEveryBadValue() {
        assertEquals(44100, bridge(1, 44100, 48000, 2, 2).buildAudioSettings()!!.captureSampleRate)
        // captureSampleRate 0 and channelCount -1 both fail, and one IllegalArgumentException
        // names them in field order, separated by spaces.
        val error = assertThrows(IllegalArgumentException::class.java) { bridge(1, 0, 48000, -1, 2).buildAudioSettings() }
        assertEquals("Required settings missing or non-positive: captureSampleRate channelCount", error.message)
    }

    @Test
    fun outputConfigNamesEveryMissingValue() {
        val surface = SurfaceHandle()
        assertSame(surface, bridge(surface, emptyList<Any>(), 1, 7, ColorRange()).buildOutputConfig()!!.surface)
        // Missing values are nulls here, reported together as IllegalStateException rather than
        // the argument error the audio builder uses.
        val error = assertThrows(IllegalStateException::class.java) { bridge(surface, null, 1, null, ColorRange()).buildOutputConfig() }
        assertEquals("Missing required properties: sharedSurfaces surfaceGroupId", error.message)
    }

    @Test
    fun listenersTellWhichSurfaceEnded() {
        val told = ArrayList<String>()
        fun callback(name: String) = object : SurfaceCallback {
            override fun onSurfaceReleased(which: Int) { told.add("$name $which") }
        }
        val session = object : SessionCallback {}
        val surfaces = List(3) { SurfaceHandle() }
        bridge(values = SurfaceSetup(SurfaceBundle(surfaces[0], surfaces[1], surfaces[2], listOf(1, 2)),
            callback("primary"), callback("secondary")), settings = session).attachSurfaceListeners()
        // Attaching retains each of the three surfaces once.
        assertEquals(listOf(1, 1, 1), surfaces.map { it.useCount })
        surfaces.forEach { it.terminationFuture.set(null) }
        // Listeners run on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        // The main surface reaches the primary callback and the secondary surface the secondary
        // callback; the extra surface, though retained, reports through neither.
        assertEquals(listOf("primary 0", "secondary 2"), told)

        val one = List(2) { SurfaceHandle() }
        bridge(values = SurfaceSetup(SurfaceBundle(one[0], null, one[1], listOf(1)), callback("primary"), null),
            settings = session).attachSurfaceListeners()
        // With no extra surface, no secondary callback and one output, only the main surface is
        // retained.
        assertEquals(listOf(1, 0), one.map { it.useCount })
    }

    @Test
    fun outputEdgeLinksOnce() {
        val links = ArrayList<SurfaceLink>()
        val consumer = object : EdgeConsumer {
            override fun readyFuture() = Futures.immediateFuture(Unit)
            override fun link(link: SurfaceLink) { links.add(link) }
        }
        val camera = object : CameraHandle {}
        val edge = OutputEdge(SurfaceSpec(Size(640, 480), Rect(), null, 0, false), true, consumer)
        val dual = OutputEdge(SurfaceSpec(Size(320, 240), Rect(), null, 0, false), false, consumer)
        val key = EdgeKey(OutputPort(Rect(0, 0, 64, 48), 90, true, 35), OutputPort(Rect(1, 1, 32, 24), 180, false, 1))
        val handler = NativeBridgeHandler()
        // edge uses the camera and dual does not, so only the primary spec carries camera.
        handler.linkOutputEdge(camera, camera, edge, dual, mapOf(key to edge).entries.first())
        shadowOf(Looper.getMainLooper()).idle()
        val link = links.single()
        // Expected: format 35 and the crop and 90° rotation of the primary port, dual's 320×240
        // resolution with no camera, and the secondary port's 180° rotation.
        assertEquals(listOf<Any?>(35, Rect(0, 0, 64, 48), camera, 90, Size(320, 240), null, 180),
            listOf(link.format, link.primarySpec.crop, link.primarySpec.camera, link.primarySpec.rotation,
                link.secondarySpec.resolution, link.secondarySpec.camera, link.secondarySpec.rotation))

        val again = assertThrows(IllegalStateException::class.java) {
            // The edge is linked now, so a second link is refused with a fixed message.
            handler.linkOutputEdge(camera, camera, edge, dual, mapOf(key to edge).entries.first())
        }
        assertEquals("Consumer can only be linked once.", again.message)
        dual.closed = true
        assertThrows(IllegalStateException::class.java) {
            // With dual closed, linking with dual as the entry's edge fails too.
            handler.linkOutputEdge(camera, camera, edge, dual, mapOf(key to dual).entries.first())
        }
    }
}
