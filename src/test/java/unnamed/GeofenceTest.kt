/*
 * Checks the geofence side of NativeBridgeHandler: its method-channel replies and the nested maps
 * fenceToMap builds. The bridge helper here builds the handlers for every test in this package.
 */
package unnamed

import com.amap.api.fence.GeoFence
import com.amap.api.fence.PoiItem
import com.amap.api.location.DPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A handler whose five fields hold the given role's objects. */
fun bridge(owner: Any? = null, timestamps: Any? = null, values: Any? = null, settings: Any? = null, extras: Any? = null) =
    NativeBridgeHandler().also {
        // Fields are set in the order owner, timestamps, values, settings, extras, matching the
        // positional arguments tests pass; any left out stays null.
        it.owner = owner
        it.timestamps = timestamps
        it.values = values
        it.settings = settings
        it.extras = extras
    }

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {

    @Test
    fun channelAnswersEachMethod() {
        val handler = bridge(timestamps = RuntimeEnvironment.getApplication())
        val answers = ArrayList<Any?>()
        val result = object : PlatformResult {
            override fun success(value: Any?) { answers.add(value) }
            override fun notImplemented() { answers.add("notImplemented") }
        }
        listOf("getAll", "pause", "addCircle", "nothing").forEach { handler.onMethodCall(PlatformCall(it, null), result) }
        // With no arguments, getAll, pause and addCircle each answer false, and an unknown name
        // gets notImplemented.
        assertEquals(listOf(false, false, false, "notImplemented"), answers)
        assertThrows(NullPointerException::class.java) {
            // initialize with an action argument of 1 is expected to throw NullPointerException.
            handler.onMethodCall(PlatformCall("initialize", mapOf("action" to 1)), result)
        }
        // A handler that has answered no call fails completeFalse with
        // UninitializedPropertyAccessException, which Kotlin raises when a lateinit property is
        // read before being set.
        assertThrows(UninitializedPropertyAccessException::class.java) { NativeBridgeHandler().completeFalse() }
    }

    @Test
    fun fenceToMapNestsPointsAndPoi() {
        val fence = GeoFence()
        fence.radius = 50f
        fence.center = DPoint(1.0, 2.0)
        fence.pointList = listOf(listOf(DPoint(3.0, 4.0)), listOf(DPoint(5.0, 6.0), DPoint(7.0, 8.0)))
        fence.poiItem = PoiItem().apply { latitude = 30.5; longitude = 120.25; adname = "West" }
        val map = NativeBridgeHandler.fenceToMap(fence)
        // The Float radius 50f comes back as the Double 50.0.
        assertEquals(50.0, map["radius"])
        assertEquals(mapOf("latitude" to 1.0, "longitude" to 2.0), map["center"])
        // pointList keeps its nesting: the second list's second point is 7, 8.
        assertEquals(mapOf("latitude" to 7.0, "longitude" to 8.0), ((map["pointList"] as List<*>)[1] as List<*>)[1])
        val poi = map["poiItem"] as Map<*, *>
        // The poi's coordinates are grouped under latLng.
        assertEquals(mapOf("latitude" to 30.5, "longitude" to 120.25), poi["latLng"])
        assertEquals("West", poi["adName"])
    }
}
