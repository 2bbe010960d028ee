/*
 * Turns a tree of timed subtitle nodes into lines to show at a given time. collectTimes gathers
 * every start and end into one sorted set, and search finds a time's place among them; for a
 * chosen time, collectPairs lists active image ids with their regions, collectSpans appends active
 * text to one TextRun per region, and collectStyles lays style spans over the ranges collectSpans
 * recorded. TextRun.build turns a region's text and placement into a TextLine. collectStyles must
 * follow collectSpans for the same time and map, since it reads the ranges that call stored in
 * each node.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.text.Layout
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.util.Pair

import java.util.TreeMap
import java.util.TreeSet

/**
 * The event times of a subtitle, in ascending order.
 */
interface TimeIndexLookup {
    fun findTimeIndex(timeUs: Long): Int

    fun size(): Int

    fun getTimestamp(index: Int): Long
}

/**
 * The index of the first time greater than timeUs (greater or equal when inclusive), or
 * times.size when there is none.
 */
fun search(times: LongArray, timeUs: Long, inclusive: Boolean): Int {
    var low = 0
    var high = times.size
    while (low < high) {
        // The unsigned shift halves low + high correctly even when the sum passes Int.MAX_VALUE.
        val middle = (low + high) ushr 1
        // With times [0, 100, 200, 400], timeUs 200 returns 2 when inclusive and 3 when not, and
        // 500 returns 4 either way.
        if (times[middle] < timeUs || (!inclusive && times[middle] == timeUs)) {
            low = middle + 1
        } else {
            high = middle
        }
    }
    return low
}

/**
 * A timed node: active from start (inclusive) to end (exclusive), in microseconds. It holds a text
 * or an image id, and its region id; a node without one is in its parent's region.
 */
class TimeIndex(
    @JvmField val start: Long,
    @JvmField val end: Long,
    @JvmField val text: String?,
    @JvmField val imageId: String?,
    @JvmField val region: String?,
    @JvmField val styleIds: List<String>,
    @JvmField val children: List<TimeIndex>
) {
    /** The region the walk starts in. */
    @JvmField
    val root: String = region ?: ""

    // Where this node's part of its region's text starts and ends, set by collectSpans.
    private var partStart = 0
    private var partEnd = 0

    private fun isActive(timeUs: Long): Boolean {
        // End is exclusive, so a node from 100 to 400 is active at 100 and 399 but not at 400.
        return start <= timeUs && timeUs < end
    }

    fun collectTimes(times: TreeSet<Long>, flag: Boolean) {
        // The TreeSet keeps each time once, in order: nodes spanning 0–1000, 100–400 and 200–500
        // give 0, 100, 200, 400, 500, 1000.
        times.add(start)
        times.add(end)
        for (child in children) {
            child.collectTimes(times, flag)
        }
    }

    fun collectPairs(timeUs: Long, region: String, pairs: MutableList<Pair<String, String>>) {
        // A node's own region wins; otherwise it inherits its parent's, and it passes that choice
        // on to its children.
        val own = this.region ?: region
        if (imageId != null && isActive(timeUs)) {
            pairs.add(Pair(own, imageId))
        }
        // Children are walked even when this node is inactive, since each child is checked against
        // its own times.
        for (child in children) {
            child.collectPairs(timeUs, own, pairs)
        }
    }

    fun collectSpans(timeUs: Long, flag: Boolean, region: String, spans: TreeMap<String, TextRun>) {
        val own = this.region ?: region
        // The region's text length before this node adds anything; this node's text and then its
        // children's follow it.
        partStart = spans[own]?.text?.length ?: 0
        if (text != null && isActive(timeUs)) {
            // A region's TextRun is made only when active text first reaches it, so a region with
            // no active text has no entry.
            spans.getOrPut(own) { TextRun() }.text.append(text)
        }
        for (child in children) {
            child.collectSpans(timeUs, flag, own, spans)
        }
        // Taken after the children, so the range covers this node's text and any its descendants
        // added to the same region. At 250, "Hello   world " gets 0 to 14 and the next node's "
        // secret" 14 to 21; a node adding nothing ends with equal start and end.
        partEnd = spans[own]?.text?.length ?: 0
    }

    fun collectStyles(
        timeUs: Long,
        styles: Map<*, *>,
        regions: Map<*, *>,
        region: String,
        spans: TreeMap<String, TextRun>
    ) {
        val own = this.region ?: region
        val run = spans[own]
        // Needs a run for the region, an active node and a non-empty range from the last
        // collectSpans; a style id missing from styles is skipped.
        if (run != null && isActive(timeUs) && partEnd > partStart) {
            for (styleId in styleIds) {
                val span = styles[styleId] ?: continue
                // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the span.
                run.text.setSpan(span, partStart, partEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        for (child in children) {
            child.collectStyles(timeUs, styles, regions, own, spans)
        }
    }
}

/**
 * Marks text that is dropped before layout.
 */
class DeletedTextSpan

/**
 * Where a region places its lines.
 */
class TextRegion(
    @JvmField val line: Float,
    @JvmField val lineType: Int,
    @JvmField val lineAnchor: Int,
    @JvmField val position: Float,
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val textSize: Float,
    @JvmField val textSizeType: Int,
    @JvmField val verticalType: Int
)

/**
 * The text of one region and the placement it gets.
 */
class TextRun {
    /**
     * Spans set by collectStyles live on this builder, so the styled text goes with the run into
     * build.
     */
    @JvmField
    val text = SpannableStringBuilder()
    /**
     * Each placement value starts at -Float.MAX_VALUE or Int.MIN_VALUE and keeps it when nothing
     * sets it; build passes these on unchanged.
     */
    @JvmField
    var line = -Float.MAX_VALUE
    @JvmField
    var lineType = Int.MIN_VALUE
    @JvmField
    var lineAnchor = Int.MIN_VALUE
    @JvmField
    var position = -Float.MAX_VALUE
    @JvmField
    var size = -Float.MAX_VALUE
    @JvmField
    var textSize = -Float.MAX_VALUE
    @JvmField
    var textSizeType = Int.MIN_VALUE
    @JvmField
    var verticalType = Int.MIN_VALUE

    fun build(): TextLine {
        // A text line with no alignments and no bitmap; positionAnchor and bitmapHeight get the
        // same start values as the unset fields, windowColorSet is false, and shear and zIndex are
        // 0.
        return TextLine(
            text,
            null,
            null,
            null,
            line,
            lineType,
            lineAnchor,
            position,
            Int.MIN_VALUE,
            textSizeType,
            textSize,
            size,
            -Float.MAX_VALUE,
            false,
            Color.BLACK,
            verticalType,
            0f,
            0,
        )
    }
}

/**
 * One line to show: a text or a bitmap, and where and how it is placed.
 */
class TextLine(
    @JvmField val text: CharSequence?,
    @JvmField val textAlignment: Layout.Alignment?,
    @JvmField val multiRowAlignment: Layout.Alignment?,
    @JvmField val bitmap: Bitmap?,
    @JvmField val line: Float,
    @JvmField val lineType: Int,
    @JvmField val lineAnchor: Int,
    @JvmField val position: Float,
    @JvmField val positionAnchor: Int,
    @JvmField val textSizeType: Int,
    @JvmField val textSize: Float,
    @JvmField val size: Float,
    @JvmField val bitmapHeight: Float,
    @JvmField val windowColorSet: Boolean,
    @JvmField val windowColor: Int,
    @JvmField val verticalType: Int,
    @JvmField val shearDegrees: Float,
    @JvmField val zIndex: Int
)
