/*
 * Checks a handler built as a subtitle from a TimeIndex tree, styles, regions and image data: its
 * sorted event times, the search for a time, and the lines it builds at 250 microseconds.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleTest {
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg=="
    private val handler = NativeBridgeHandler(
        TimeIndex(0, 1000, null, null, null, emptyList(), listOf(
            TimeIndex(100, 400, "Hello   world ", null, "main", emptyList(), emptyList()),
            TimeIndex(200, 500, " secret", null, "main", listOf("del"), emptyList()),
            TimeIndex(200, 400, null, "img", "pic", emptyList(), emptyList()),
        )),
        hashMapOf("del" to DeletedTextSpan()),
        hashMapOf(
            "main" to TextRegion(0.8f, 0, 2, 0.5f, 0.9f, 0.1f, 12f, 1, 0),
            "pic" to TextRegion(0.1f, 0, 0, 0.2f, 0.3f, 0.4f, 0f, 0, 0),
        ),
        hashMapOf("img" to png),
    )

    @Test
    fun timesAreSortedAndFound() {
        // Starts and ends of all four nodes, duplicates dropped.
        assertEquals(listOf(0L, 100L, 200L, 400L, 500L, 1000L), (0 until handler.size()).map(handler::getTimestamp))
        // Each time maps to the index of the first event time after it, or -1 when there is none;
        // 200 gives 3, not 2, since an equal time is passed over.
        assertEquals(listOf(0, 2, 3, 5, -1), listOf(-5L, 150L, 200L, 999L, 1000L).map(handler::findTimeIndex))
    }

    @Test
    fun linesPutTheBitmapFirstAndDropDeletedText() {
        // At 250 every child is active: two texts in main and the image in pic.
        val lines = handler.buildTextLines(250)
        assertEquals(2, lines.size)
        val (image, text) = lines
        assertNotNull(image.bitmap)
        // The image line takes its line, position, width and height from the pic region.
        assertEquals(listOf(0.1f, 0.2f, 0.3f, 0.4f), with(image) { listOf(line, position, size, bitmapHeight) })
        // Runs of spaces collapse, the trailing space goes, and the text styled with
        // DeletedTextSpan is dropped.
        assertEquals("Hello world", text.text.toString())
        assertEquals(listOf(0.8f, 0.5f, 0.9f, 12f), with(text) { listOf(line, position, size, textSize) })
    }
}
