/*
 * Acts as a multi-role bridge object whose five untyped fields are cast differently by each
 * method, so every method works only on an instance filled in for its role. The roles are: a time
 * index over sorted timestamps, a completion step for migrating stored data to a biometric cipher,
 * validating builders for audio and output configuration, camera surface and edge wiring, subtitle
 * line assembly, a provider of processor factories, a channel that emits in batches, and a
 * geofence platform call handler. A method reading fields meant for another role fails with a
 * ClassCastException. The companion object supplies the batching coroutine and geofence to map
 * converters.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.text.SpannableStringBuilder
import android.util.Base64
import android.util.Log
import android.util.Pair
import android.util.Size

import com.amap.api.fence.GeoFence
import com.amap.api.fence.GeoFenceClient
import com.amap.api.location.DPoint

import java.util.Collections
import java.util.Objects
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.Executor

import javax.crypto.Cipher

/**
 * The five fields hold different objects depending on the role an instance is used in.
 */
class NativeBridgeHandler() : AuthCallback, PlatformCallHandler, TimeIndexLookup, ProcessorSource {

    @JvmField
    var owner: Any? = null
    @JvmField
    var timestamps: Any? = null
    @JvmField
    var values: Any? = null
    @JvmField
    var settings: Any? = null
    @JvmField
    var extras: Any? = null

    /**
     * Builds the time index role: the TreeSet sorts and removes duplicate times gathered from the
     * index, so timestamps ends up a strictly ascending LongArray; for example, times 30, 10 and
     * 30 become [10, 30].
     */
    constructor(timeIndex: TimeIndex, map: HashMap<*, *>, settings: HashMap<*, *>, extras: HashMap<*, *>) : this() {
        this.owner = timeIndex
        this.settings = settings
        this.extras = extras
        // The map is exposed only through a read-only view, so callers of this handler cannot
        // change it.
        this.values = Collections.unmodifiableMap(map)
        val set = TreeSet<Long>()
        var i = 0
        timeIndex.collectTimes(set, false)
        val times = LongArray(set.size)
        val iterator = set.iterator()
        while (iterator.hasNext()) {
            times[i] = iterator.next()
            i++
        }
        timestamps = times
    }

    /**
     * Finishes a migration after authentication: owner holds the base cipher, timestamps the data
     * map, values the preferences, settings the callback and extras the storage.
     */
    override fun onSuccess(result: Any?) {
        ResultChecks.verify(result)
        val callback = settings as SecureCallback
        val storage = extras as SecureStorage
        try {
            Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...")
            val cipher = storage.cipherFactory.create(storage.config, owner as Cipher)
            Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...")
            // The new cipher is stored only after every entry has been re-encrypted, so if
            // encryption throws, the storage keeps its previous cipher and the callback gets
            // onFailure.
            SecureStorage.encryptAll(timestamps as HashMap<*, *>, values as SharedPreferences, cipher)
            storage.storageCipher = cipher
            Log.i(
                "FlutterSecureStorage",
                "Non-biometric\u2192Biometric migration completed! Data now requires biometric authentication."
            )
            callback.onSuccess(null)
        } catch (e: Exception) {
            Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e)
            callback.onFailure(e)
        }
    }

    /**
     * Wraps the cause so the callback sees both the cancellation message and the original
     * authentication error.
     */
    override fun onFailure(e: Exception) {
        Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", e)
        (settings as SecureCallback).onFailure(Exception("Migration cancelled: Biometric authentication failed", e))
    }

    /**
     * A search result equal to the array length, meaning no slot was found inside the array, is
     * reported as -1.
     */
    override fun findTimeIndex(timeUs: Long): Int {
        val timestamps = timestamps as LongArray
        val index = search(timestamps, timeUs, false)
        return if (index < timestamps.size) index else -1
    }

    override fun size(): Int {
        return (timestamps as LongArray).size
    }

    /**
     * The AudioSettings object is built before validation but is returned only when no field fails
     * its check.
     */
    fun buildAudioSettings(): AudioSettings? {
        // Names of failing fields are added with a leading space; for example, audioSource -1 and
        // channelCount 0 give " audioSource channelCount" after the message prefix.
        var missing = ""
        val audioSource = owner as Int
        val captureSampleRate = timestamps as Int
        val encodeSampleRate = values as Int
        val channelCount = settings as Int
        val audioFormat = extras as Int
        val audioSettings = AudioSettings(audioSource, captureSampleRate, encodeSampleRate, channelCount, audioFormat)
        if (audioSource == -1) {
            missing = " audioSource"
        }
        if (captureSampleRate <= 0) {
            missing += " captureSampleRate"
        }
        if (encodeSampleRate <= 0) {
            missing += " encodeSampleRate"
        }
        if (channelCount <= 0) {
            missing += " channelCount"
        }
        if (audioFormat == -1) {
            missing += " audioFormat"
        }
        if (missing.isEmpty()) {
            return audioSettings
        }
        ArgumentErrors.raise("Required settings missing or non-positive:$missing")
        // Reached only if raise returns normally.
        return null
    }

    /**
     * Every null field adds its name to the message, and the casts run only after all five fields
     * have passed the null check.
     */
    fun buildOutputConfig(): OutputConfig? {
        var missing = if (owner == null) " surface" else ""
        if (timestamps == null) {
            missing += " sharedSurfaces"
        }
        if (values == null) {
            missing += " mirrorMode"
        }
        if (settings == null) {
            missing += " surfaceGroupId"
        }
        if (extras == null) {
            missing += " dynamicRange"
        }
        if (missing.isEmpty()) {
            return OutputConfig(owner as SurfaceHandle, timestamps as List<*>, values as Int, settings as Int, extras as ColorRange)
        }
        StateErrors.raise("Missing required properties:$missing")
        return null
    }

    /**
     * Each surface is retained before a release listener is attached to its termination future on
     * the main thread executor; the index 0, 1 or 2 tells the listener which surface it covers.
     */
    fun attachSurfaceListeners() {
        MainThreadChecks.check()
        val setup = values as SurfaceSetup
        MainThreadChecks.check()
        val bundle = Objects.requireNonNull(setup.bundle as SurfaceBundle)
        val primaryCallback = Objects.requireNonNull(setup.primaryCallback)
        val secondaryCallback = setup.secondaryCallback
        val mainSurface = Objects.requireNonNull(bundle.mainSurface)
        mainSurface.retain()
        FutureUtils.wrap(mainSurface.terminationFuture)
            .addListener(SurfaceReleaseListener(primaryCallback, 0), CameraExecutors.mainThreadExecutor())
        val extraSurface = bundle.extraSurface
        if (extraSurface != null) {
            extraSurface.retain()
            FutureUtils.wrap(extraSurface.terminationFuture)
                .addListener(SurfaceReleaseListener(null, 1), CameraExecutors.mainThreadExecutor())
        }
        // A secondary surface is wired only when the bundle has more than one output and that
        // surface exists.
        if (bundle.outputs.size > 1) {
            val secondarySurface = bundle.secondarySurface
            if (secondarySurface != null) {
                secondarySurface.retain()
                FutureUtils.wrap(secondarySurface.terminationFuture)
                    .addListener(SurfaceReleaseListener(secondaryCallback, 2), CameraExecutors.mainThreadExecutor())
            }
        }
        settings as SessionCallback
    }

    /**
     * The enabled flag comes from the mode the node context registry resolves for the spec key;
     * all other values pass straight into the result.
     */
    fun buildNode(node: FrameInfo, inputEdgesByKey: Map<*, *>, outputEdges: Map<*, *>): NodeResult {
        val owner = this.owner as NodeOwner
        val spec = timestamps as NodeSpec
        val nodeIndex = spec.nodeIndex
        val edgeSpec = values as EdgeSpec
        val factory = extras as NodeFactory
        val nodeContext = settings as NodeContext
        val mode = nodeContext.registry.resolve(spec.key)
        val enabled = NodeMode.isEnabled(mode)
        return NodeResult(node, owner, nodeIndex, inputEdgesByKey, outputEdges, edgeSpec, factory, enabled)
    }

    /**
     * Builds subtitle lines for one time: image regions become bitmap lines, and text spans are
     * cleaned and given their region's layout.
     */
    fun buildTextLines(timeUs: Long): List<TextLine> {
        val tree = owner as TimeIndex
        val styleMap = values as Map<*, *>
        val regionMap = settings as HashMap<*, *>
        val imageMap = extras as HashMap<*, *>
        val pairs = ArrayList<Pair<String, String>>()
        // Each pair holds a region key first and an image key second.
        tree.collectPairs(timeUs, tree.root, pairs)
        val spans = TreeMap<String, TextRun>()
        tree.collectSpans(timeUs, false, tree.root, spans)
        tree.collectStyles(timeUs, styleMap, regionMap, tree.root, spans)
        val lines = ArrayList<TextLine>()
        for (pair in pairs) {
            // Pairs with no image data for their key are skipped rather than failing.
            val imageData = imageMap[pair.second] as String? ?: continue
            val bytes = Base64.decode(imageData, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val region = regionMap[pair.first] as TextRegion
            lines.add(
                TextLine(
                    null,
                    null,
                    null,
                    bitmap,
                    region.line,
                    0,
                    region.lineAnchor,
                    region.position,
                    0,
                    Int.MIN_VALUE,
                    -Float.MAX_VALUE,
                    region.width,
                    region.height,
                    false,
                    Color.BLACK,
                    region.verticalType,
                    0f,
                    0,
                )
            )
        }
        // Each span run is keyed by region id and takes its layout from the matching region.
        for ((regionId, run) in spans.entries) {
            val region = regionMap[regionId] as TextRegion
            val text = run.text as SpannableStringBuilder
            // Text covered by these spans is removed before layout
            for (span in text.getSpans(0, text.length, DeletedTextSpan::class.java)) {
                text.replace(text.getSpanStart(span), text.getSpanEnd(span), "")
            }
            var index = 0
            // Collapses each run of spaces into one; for "a   b", index 1 finds next = 4, so extra
            // = 2 and delete(1, 3) leaves "a b".
            while (index < text.length) {
                if (text[index] == ' ') {
                    var next = index + 1
                    while (next < text.length && text[next] == ' ') {
                        next++
                    }
                    val extra = next - (index + 1)
                    if (extra > 0) {
                        text.delete(index, index + extra)
                    }
                }
                index++
            }
            if (text.isNotEmpty() && text[0] == ' ') {
                text.delete(0, 1)
            }
            index = 0
            // Removes a space that follows a newline, so wrapped lines do not start indented.
            while (index < text.length - 1) {
                if (text[index] == '\n' && text[index + 1] == ' ') {
                    text.delete(index + 1, index + 2)
                }
                index++
            }
            if (text.isNotEmpty() && text[text.length - 1] == ' ') {
                text.delete(text.length - 1, text.length)
            }
            index = 0
            // Removes a space before a newline; with the earlier passes, no line keeps leading or
            // trailing spaces.
            while (index < text.length - 1) {
                if (text[index] == ' ' && text[index + 1] == '\n') {
                    text.delete(index, index + 1)
                }
                index++
            }
            if (text.isNotEmpty() && text[text.length - 1] == '\n') {
                text.delete(text.length - 1, text.length)
            }
            // Layout fields are copied from the region onto the run just before it is built into a
            // line.
            run.line = region.line
            run.lineType = region.lineType
            run.lineAnchor = region.lineAnchor
            run.position = region.position
            run.size = region.width
            run.textSize = region.textSize
            run.textSizeType = region.textSizeType
            run.verticalType = region.verticalType
            lines.add(run.build())
        }
        return lines
    }

    /**
     * The primary spec uses the primary port of the key and the main edge, and the secondary spec
     * uses the secondary port and the dual edge; each side gets its camera only if its edge uses
     * one.
     */
    fun linkOutputEdge(
        primaryCamera: CameraHandle?,
        secondaryCamera: CameraHandle?,
        outputEdge: OutputEdge,
        dualOutputEdge: OutputEdge,
        entry: Map.Entry<*, *>
    ) {
        val value = entry.value as OutputEdge
        DebugLog.log("DualSurfaceProcessorNode", "     -> outputEdge = $value")
        val primaryResolution: Size = outputEdge.spec.resolution
        val primaryCrop: Rect = (entry.key as EdgeKey).primaryOutputPort.crop
        val primaryCameraOrNull = if (outputEdge.usesCamera) primaryCamera else null
        val primaryRotation = (entry.key as EdgeKey).primaryOutputPort.rotation
        val primaryMirroring = (entry.key as EdgeKey).primaryOutputPort.mirroring
        val primarySpec = SurfaceSpec(primaryResolution, primaryCrop, primaryCameraOrNull, primaryRotation, primaryMirroring)
        val secondaryResolution: Size = dualOutputEdge.spec.resolution
        val secondaryCrop: Rect = (entry.key as EdgeKey).secondaryOutputPort.crop
        val secondaryCameraOrNull = if (dualOutputEdge.usesCamera) secondaryCamera else null
        val secondaryRotation = (entry.key as EdgeKey).secondaryOutputPort.rotation
        val secondaryMirroring = (entry.key as EdgeKey).secondaryOutputPort.mirroring
        val secondarySpec =
            SurfaceSpec(secondaryResolution, secondaryCrop, secondaryCameraOrNull, secondaryRotation, secondaryMirroring)
        // A single format, taken from the primary port, is used for both surfaces.
        val format = (entry.key as EdgeKey).primaryOutputPort.format
        MainThreadChecks.check()
        value.checkNotClosed()
        // The linked flag is set right after the check and before the async work starts, so a
        // second call fails even while the first link is still pending.
        StateChecks.check("Consumer can only be linked once.", !value.linked)
        value.linked = true
        val consumer = value.consumer
        // Once the consumer is ready, the transform links the surfaces and the edge callback
        // handles the outcome, both on the main thread executor.
        FutureUtils.addCallback(
            FutureUtils.transform(
                consumer.readyFuture(),
                LinkSurfacesFunction(value, consumer, format, primarySpec, secondarySpec),
                CameraExecutors.mainThreadExecutor()
            ),
            EdgeCallback(this, value, 26, false),
            CameraExecutors.mainThreadExecutor()
        )
    }

    override fun getTimestamp(index: Int): Long {
        return (timestamps as LongArray)[index]
    }

    /**
     * Every field holds a provider, resolved in field order; values is the only cached provider.
     */
    override fun get(): ProcessorFactory {
        val executor = (owner as ValueProvider).get() as Executor
        val eventQueue = (timestamps as ValueProvider).get() as EventQueue
        val scheduler = (values as CachedProvider).get() as WorkScheduler
        val clock = (settings as ValueProvider).get() as TimeSource
        val uptimeClock = (extras as ValueProvider).get() as TimeSource
        return ProcessorFactory(executor, eventQueue, scheduler, clock, uptimeClock)
    }

    /**
     * The buffer is drained only if close succeeds; elements still queued in the channel are moved
     * into it until the done marker appears.
     */
    fun reportFailure(throwable: Throwable?) {
        val buffer = extras as ElementBuffer
        val channelSource = settings as ChannelSource
        if (channelSource.close(false, throwable)) {
            var item = channelSource.poll()
            while (item !is DoneMarker) {
                requireDataNotNull(item)
                buffer.addLast(item)
                item = channelSource.poll()
            }
            if (!buffer.isEmpty()) {
                (owner as EventSink).emit(ArrayList(buffer))
                buffer.clear()
            }
        }
    }

    override fun onMethodCall(call: PlatformCall, result: PlatformResult) {
        val context = timestamps as Context
        // The result is stored before dispatch so completeFalse can reply through the values
        // field.
        values = result
        when (call.method) {

            "initialize" -> {
                GeoFenceClient(context)
                val action = (call.argument("action") as Number).toInt()
                when (action) {
                    0, 1, 2, 3 -> throw NullPointerException()
                    else -> throw NullPointerException()
                }
            }

            "addCustom" -> completeFalse()
            "addLatLng" -> completeFalse()
            "addDistrict" -> completeFalse()
            "addPOI" -> completeFalse()
            "remove" -> result.success(false)
            "addCircle" -> completeFalse()
            "resume" -> result.success(false)
            "pause" -> result.success(false)
            "getAll" -> completeFalse()
            "dispose" -> completeFalse()

            else -> result.notImplemented()

        }
    }

    /**
     * Throws if no result has been stored, otherwise replies false and returns true.
     */
    fun completeFalse(): Boolean {
        val result = values as PlatformResult?
            ?: throw UninitializedPropertyAccessException("lateinit property result has not been initialized")
        result.success(false)
        return true
    }

    fun offer(item: QueueItem): Boolean {
        // Returns false only when the send yields the done marker.
        return (settings as ChannelSource).trySend(item) !is DoneMarker
    }

    companion object {
        @JvmField
        var instanceCount = 0

        // Forwards channel elements to the collector in batches, one emit per drained run
        @JvmStatic
        suspend fun collectChunked(handler: NativeBridgeHandler): Nothing {
            // Uses the channel role: settings is the source, extras the reusable buffer, and
            // timestamps the collector.
            val source = handler.settings as ChannelSource
            val chunkBuffer = handler.extras as ElementBuffer // reused between emits
            try {
                var receiveNext = true
                while (true) {
                    if (receiveNext) {
                        // Suspends until the producer sends the next element
                        chunkBuffer.addLast(source.receive())
                    }
                    // An empty buffer means the collector took everything, so the loop goes back
                    // to receiving.
                    if (chunkBuffer.isEmpty()) {
                        receiveNext = true
                        continue
                    }
                    // Take everything already buffered so it goes out in one batch
                    var next = source.poll()
                    while (next !is DoneMarker) {
                        requireDataNotNull(next)
                        chunkBuffer.addLast(next)
                        next = source.poll()
                    }
                    val before = chunkBuffer.count
                    val collector = handler.timestamps as BatchCollector
                    collector.emit(chunkBuffer)
                    // Wait for new input only when the collector left the buffer untouched
                    receiveNext = before == chunkBuffer.count
                }
            } catch (t: Throwable) {
                // Remaining elements are flushed to the sink before the error is rethrown to the
                // caller.
                handler.reportFailure(t)
                throw t
            }
        }

        @JvmStatic
        fun pointToMap(point: DPoint): Map<String, Any?> {
            return MapUtil.toMap(
                KeyValue("latitude", point.latitude),
                KeyValue("longitude", point.longitude)
            )
        }

        @JvmStatic
        fun fenceToMap(fence: GeoFence): Map<String, Any?> {
            return MapUtil.toMap(
                KeyValue("customID", fence.customId),
                KeyValue("fenceID", fence.fenceId),
                KeyValue("type", fence.type),
                KeyValue("radius", fence.radius.toDouble()),
                KeyValue("status", fence.status),
                KeyValue("pointList", fence.pointList.map { it.map(::pointToMap) }),
                KeyValue("center", pointToMap(fence.center)),
                KeyValue("poiItem", MapUtil.toMap(
                    KeyValue("latLng", MapUtil.toMap(
                        KeyValue("latitude", fence.poiItem.latitude),
                        KeyValue("longitude", fence.poiItem.longitude)
                    )),
                    KeyValue("address", fence.poiItem.address),
                    KeyValue("poiName", fence.poiItem.poiName),
                    KeyValue("adName", fence.poiItem.adname),
                    KeyValue("city", fence.poiItem.city),
                    KeyValue("poiId", fence.poiItem.poiId),
                    KeyValue("poiType", fence.poiItem.poiType)
                ))
            )
        }
    }
}
