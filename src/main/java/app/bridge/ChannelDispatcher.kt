/*
 * ChannelDispatcher is one class whose behaviour is chosen by an integer kind and an untyped
 * payload. Each interface method casts payload to the type it needs, so on a given instance only
 * the methods matching that payload's type can run; the others throw ClassCastException. The
 * secondary constructors fix the kind and build or pass in the payload. The code covers Flutter
 * platform-view and sensitive-content method calls, SQLite replies, byte reads for image headers,
 * route-plan connecting, provider-ordered cipher lookup, push-packet reporting, HLS track
 * preparation, a flow collector and a lock-free status cell. The companion lazily holds one shared
 * instance.
 */
package app.bridge

import android.content.ContentResolver
import android.content.res.AssetFileDescriptor
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import com.xiaomi.push.service.XMPushService
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.Provider
import java.security.Security
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The kind is read only by onMethodCall and createLoader to pick a branch; every other method
 * depends only on what payload holds.
 */
@Suppress("UNCHECKED_CAST")
class ChannelDispatcher(val kind: Int, var payload: Any?) :
    loading.UriFetcherFactory, loading.LoaderFactory, connection.ConnectionFinder, imageheader.ByteReader,
    crypto.EnginePolicy, messaging.CallHandler, database.OperationResult,
    io.flutter.plugin.editing.a_2, PacketListener, ServiceCallback, flow.FlowSource, upstream.ErrorThrower,
    inject.InstanceProvider, source.LoadingCallback {

    /**
     * Builds a default payload from the kind: 7 gets a StateCell seeded with InitialStatus, which
     * getCurrentState and updateState use; 16 gets a CopyOnWriteArrayList; any other kind gets an
     * empty HashMap. For example, ChannelDispatcher(7) can then call updateState at once.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            7 -> flow.StateCell(status.InitialStatus.INSTANCE)
            16 -> CopyOnWriteArrayList<Any>()
            else -> HashMap<Any, Any>()
        }
    )

    /**
     * The Boolean is not stored; the instance gets the given kind and a null payload.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    /**
     * Kind 12, with the flag wrapped in a new AtomicBoolean as the payload.
     */
    constructor(flag: Boolean) : this(12, AtomicBoolean(flag))

    /**
     * Kind 9 with a null payload. A DataPair with this dispatcher as second and a fresh map as
     * first is registered as the call handler of the "flutter/keyboard" channel with the standard
     * codec, so that channel's calls reach that handler.
     */
    constructor(messenger: messaging.Messenger) : this(9, null) {
        val handler = data.DataPair()
        handler.second = this
        handler.first = HashMap<Any, Any>()
        channel.CallChannel(messenger, "flutter/keyboard", messaging.StandardCodec.INSTANCE, null).setCallHandler(handler)
    }

    /**
     * Kind 18; runSuspending later casts this payload back to BinaryFunction and invokes it with
     * the checked collector.
     */
    constructor(block: functions.BinaryFunction) : this(18, block as lambdas.SuspendBlock)

    /**
     * Only the uuid is kept, as the payload of a kind-15 instance.
     */
    constructor(uuid: UUID, kind: Int, bytes: ByteArray, uuids: Array<UUID>) : this(15, uuid)

    /**
     * Any error from the manifest loader is raised first through maybeThrowError; only if that
     * returns is a stored fatalError thrown. With neither, close returns normally.
     */
    override fun close() {
        val manifestSource = payload as dash.ManifestSource
        manifestSource.loader.maybeThrowError()
        val error = manifestSource.fatalError
        if (error != null) {
            throw error
        }
    }

    /**
     * The payload is the push service. A non-null packet on channel 0 whose command is "PING"
     * schedules a PingReportJob and returns. Any other packet, null included, schedules a
     * ConnectionReportJob. Both jobs are scheduled only when PingPolicy.canReport allows it, and
     * both are scheduled with delay 0.
     */
    override fun onPacketReceived(packet: Packet?) {
        val service = payload as XMPushService
        if (packet != null) {
            val packetHeader = packet.header
            // The constant sits on the left of equals, so a null command simply fails the test.
            if (packetHeader.channelId == 0 && "PING" == packetHeader.command) {
                if (!PingPolicy.canReport(service)) {
                    return
                }
                val now = System.currentTimeMillis()
                val connected = NetworkStatus.isConnected(service)
                val pingStat = com.xiaomi.push.service.v2_2.b(service).a()
                JobRunner.getInstance(service).schedule(PingReportJob(service, now, connected, pingStat), 0)
                return
            }
        }

        if (PingPolicy.canReport(service)) {
            val now = System.currentTimeMillis()
            val connected = NetworkStatus.isConnected(service)
            JobRunner.getInstance(service).schedule(ConnectionReportJob(service, now, connected, 0), 0)
        }
    }

    // Tries route plans until one connects; later failures are added as suppressed to the first one.
    override fun executeCall(): connection.PooledConnection? {
        val planner = payload as connection.DefaultRoutePlanner
        var firstException: IOException? = null
        while (true) {
            // Cancellation is checked before every attempt, so a cancelled call stops before
            // another plan is tried.
            if (planner.call.isCanceled()) {
                failures.Errors.throwIo("Canceled")
                return null
            } else {
                try {
                    val plan = planner.plan()
                    // A plan that is already ready skips both connect steps and goes straight to
                    // handleSuccess.
                    if (!plan.isReady()) {
                        // TLS and the later steps run only when TCP produced neither a follow-up
                        // plan nor a failure.
                        var connectResult = plan.connectTcp()
                        if (connectResult.nextPlan == null && connectResult.failure == null) {
                            connectResult = plan.connectTlsEtc()
                        }
                        val nextPlan = connectResult.nextPlan
                        val failure = connectResult.failure
                        // Throwing here sends the failure into the catch below, where it is
                        // recorded like any other attempt's error.
                        if (failure != null) throw failure
                        if (nextPlan != null) {
                            // The follow-up plan is put at the front of deferredPlans, and the
                            // loop restarts without checking hasNext.
                            planner.deferredPlans.addFirst(nextPlan)
                            continue
                        }
                    }
                    return plan.handleSuccess()
                } catch (e: IOException) {
                    // The first error becomes the one finally thrown. For example, after three
                    // failed routes the first exception is thrown, carrying the other two as
                    // suppressed.
                    if (firstException == null) {
                        firstException = e
                    } else {
                        exceptions.Throwables.addSuppressed(firstException, e)
                    }
                    // While the planner still reports another route, the loop goes on; once it
                    // does not, the collected first exception is thrown.
                    if (!planner.hasNext(null)) {
                        throw firstException
                    }
                }
            }
        }
    }

    /**
     * Sends an error reply with the fixed code "sqlite_error", the given message and the details.
     */
    override fun reportSqliteError(details: Any?, message: String?) {
        (payload as platform.Reply).error("sqlite_error", message, details)
    }

    /**
     * Keeps reading until length bytes are in buffer or the stream ends, and returns how many
     * arrived. For example, with length 10 and 4 bytes left, read returns 4 and then -1, so 4 is
     * returned. With length 0 nothing is read and 0 is returned.
     */
    override fun readFully(buffer: ByteArray, length: Int): Int {
        var offset = 0
        var count = 0
        while (offset < length) {
            count = (payload as InputStream).read(buffer, offset, length - offset)
            if (count == -1) break
            offset += count
        }
        // End of stream is an error only when not a single byte was read; a partial read returns a
        // short count instead.
        if (offset == 0 && count == -1) throw imageheader.EndOfFileException()
        return offset
    }

    /**
     * Opens data for the uri through the payload's ContentResolver; UriDataLoader reaches this
     * method through the instance it wraps.
     */
    override fun openUriDataSource(uri: Uri): com.bumptech.glide.load.data.e_2 {
        return com.bumptech.glide.load.data.a_2(payload as ContentResolver, uri, 0)
    }

    /**
     * Returns one unsigned byte in 0..255 as a Short and never returns -1, which becomes
     * EndOfFileException instead.
     */
    override fun readByte(): Short {
        val read = (payload as InputStream).read()
        if (read == -1) throw imageheader.EndOfFileException()
        return read.toShort()
    }

    // Resumable collect: label 0 starts the block, label 1 resumes it after a suspension.
    override fun runSuspending(collector: flow.ValueCollector, continuation: coroutines.ContinuationHandle): Any? {
        val cont: flow.CollectContinuation
        // A set sign bit in label marks a continuation this method created and is now resuming;
        // clearing the bit restores the real label. Any other continuation is wrapped in a new
        // CollectContinuation.
        if (continuation is flow.CollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label -= Int.MIN_VALUE
            cont = continuation
        } else {
            cont = flow.CollectContinuation(this, continuation)
        }

        val result = cont.result
        val label = cont.label
        val unit = units.UnitValue.INSTANCE

        // Only labels 0 and 1 exist, so any other value is an illegal resume.
        if (label != 0) {
            if (label != 1) {
                failures.Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            // On resume, the collector saved before suspending is released whether the stored
            // result is a failure or a value.
            val savedCollector = cont.collector
            try {
                results.ResultChecks.throwOnFailure(result)
            } catch (e: Throwable) {
                savedCollector.releaseIntercepted()
                throw e
            }
            savedCollector.releaseIntercepted()
            return unit
        } else {
            results.ResultChecks.throwOnFailure(result)
            // The caller's collector is wrapped with the continuation's context, which must be
            // non-null here.
            val checkedCollector = flowimpl.CheckedCollector(collector, cont.context!!)
            val outcome: Any?
            try {
                // The collector and label 1 are stored before the block runs, so a later resume
                // finds the collector to release.
                cont.collector = checkedCollector
                cont.label = 1
                outcome = (payload as functions.BinaryFunction).invoke(checkedCollector, cont)
            } catch (e: Throwable) {
                checkedCollector.releaseIntercepted()
                throw e
            }
            val suspended = suspension.SuspendMarker.COROUTINE_SUSPENDED
            // This condition reduces to outcome !== suspended. A block that finishes at once
            // releases the collector here and returns Unit. A suspended block returns the marker
            // and is released in the label-1 branch.
            if ((if (outcome !== suspended) unit else outcome) !== suspended) {
                checkedCollector.releaseIntercepted()
                return unit
            }
            return suspended
        }
    }

    /**
     * The payload must be the DefaultRoutePlanner that executeCall also uses.
     */
    override fun getCall(): connection.RoutePlanner {
        return payload as connection.DefaultRoutePlanner
    }

    /**
     * The payload's primary member must be Settings and its secondary member Scope, or a cast
     * fails.
     */
    override fun createSession(): Any {
        val shared = payload as SharedComponent
        return session.Session(shared.primary as config.Settings, shared.secondary as scope.Scope)
    }

    /**
     * Big-endian: the first byte read is the high byte. Kotlin evaluates the left operand first,
     * so bytes 0x12 then 0x34 give 0x1234, which is 4660.
     */
    override fun readUnsignedShort(): Int {
        return (readByte().toInt() shl 8) or readByte().toInt()
    }

    /**
     * Providers are looked up by name in this fixed order, and names not installed are skipped.
     * The first provider for which the engine source returns an instance wins.
     */
    override fun getCipherInstance(algorithm: String): Any {
        val providerNames = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt")
        val list = ArrayList<Provider>()
        for (i in 0 until 3) {
            val provider = Security.getProvider(providerNames[i])
            if (provider != null) list.add(provider)
        }
        // Only the first failure is kept as the cause. If no listed provider is installed, the
        // exception is thrown with a null cause.
        var cause: Exception? = null
        for (provider in list) {
            try {
                return (payload as crypto.EngineSource).getInstance(algorithm, provider)
            } catch (e: Exception) {
                if (cause == null) cause = e
            }
        }
        throw GeneralSecurityException("No good Provider found.", cause)
    }

    /**
     * Sends a success reply carrying the value.
     */
    override fun replySuccess(value: Any?) {
        (payload as platform.Reply).success(value)
    }

    /**
     * The period's callback is asked to keep loading with the period itself as argument; the
     * sequenceable must still be a SampleWrapper or the cast throws.
     */
    override fun notifyReady(sequenceable: source.Sequenceable) {
        val wrapper = sequenceable as hls.SampleWrapper
        val period = payload as hls.MergedPeriod
        period.callback.onContinueLoadingRequested(period)
    }

    /**
     * Kind 10 serves platform-view calls; every other kind serves sensitive-content calls.
     * call.first is the method name and call.second its arguments. When the handler or delegate is
     * null, no reply of any kind is sent.
     */
    override fun onMethodCall(result: platform.Reply, call: data.DataPair) {
        when (kind) {
            10 -> {
                val viewsChannel = payload as ViewsChannel
                val viewsHandler = viewsChannel.handler as platform.ViewsHandler?
                if (viewsHandler != null) {
                    val method = call.first as String
                    val arguments = call.second
                    when (method) {
                        "create" -> {
                            val map = arguments as Map<*, *>
                            // hybrid is set only when the key is present and true; a missing key
                            // counts as false.
                            val hybrid = if (map.containsKey("hybrid") && (map["hybrid"] as Boolean)) 1 else 0
                            try {
                                // params is optional. ByteBuffer.wrap shares the byte array
                                // instead of copying it.
                                val buffer: ByteBuffer? = if (map.containsKey("params")) {
                                    ByteBuffer.wrap(map["params"] as ByteArray)
                                } else {
                                    null
                                }
                                // The surface-control check wins over the hybrid flag. That path
                                // passes only id, view type and direction, with zero geometry.
                                if ((viewsChannel.handler as platform.ViewsHandler).isSurfaceControlEnabled()) {
                                    val id = map["id"] as Int
                                    val viewType = map["viewType"] as String
                                    val direction = map["direction"] as Int
                                    val request = platform.ViewCreationRequest(id, viewType, 0.0, 0.0, 0.0, 0.0, direction, 0, buffer)
                                    (viewsChannel.handler as platform.ViewsHandler).createHcppView(request)
                                    result.success(null)
                                } else if (hybrid != 0) {
                                    val id = map["id"] as Int
                                    val viewType = map["viewType"] as String
                                    val direction = map["direction"] as Int
                                    val request = platform.ViewCreationRequest(id, viewType, 0.0, 0.0, 0.0, 0.0, direction, 3, buffer)
                                    (viewsChannel.handler as platform.ViewsHandler).createLayerView(request)
                                    result.success(null)
                                } else {
                                    // hybridFallback follows the same rule as hybrid: a missing
                                    // key counts as false.
                                    val hybridFallback = if (map.containsKey("hybridFallback") && (map["hybridFallback"] as Boolean)) 1 else 0
                                    val id = map["id"] as Int
                                    val viewType = map["viewType"] as String
                                    // top and left default to 0.0, while width and height must be
                                    // present.
                                    val top = if (map.containsKey("top")) map["top"] as Double else 0.0
                                    val left = if (map.containsKey("left")) map["left"] as Double else 0.0
                                    val width = map["width"] as Double
                                    val height = map["height"] as Double
                                    val direction = map["direction"] as Int
                                    // For example, hybridFallback true passes 2 as the int
                                    // argument before the buffer, and false passes 1.
                                    val request = platform.ViewCreationRequest(id, viewType, top, left, width, height, direction, if (hybridFallback != 0) 2 else 1, buffer)
                                    val textureId = (viewsChannel.handler as platform.ViewsHandler).createTextureView(request)
                                    // A result of -2 is accepted only when hybridFallback was
                                    // requested, and then null is replied in place of a texture
                                    // id.
                                    if (textureId == -2L) {
                                        if (hybridFallback == 0) {
                                            throw AssertionError("Platform view attempted to fall back to hybrid mode when not requested.")
                                        }
                                        result.success(null)
                                    } else {
                                        result.success(textureId)
                                    }
                                }
                            } catch (e: IllegalStateException) {
                                // An IllegalStateException from the handler is turned into an
                                // error reply whose message is the full stack trace.
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        "offset" -> {
                            val map = arguments as Map<*, *>
                            try {
                                // Unlike create, offset has no defaults: id, top and left must all
                                // be present.
                                viewsHandler.offset(map["id"] as Int, map["top"] as Double, map["left"] as Double)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        "resize" -> {
                            val map = arguments as Map<*, *>
                            // The resize request is built before the try, so a bad argument there
                            // is not caught.
                            val resizeRequest = platform.ViewResizeRequest(map["id"] as Int, map["width"] as Double, map["height"] as Double)
                            try {
                                (viewsChannel.handler as platform.ViewsHandler).resize(resizeRequest, platform.ResizeCallback(result, 0))
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        "clearFocus" -> {
                            // clearFocus receives the bare id, not a map.
                            val id = arguments as Int
                            try {
                                (viewsChannel.handler as platform.ViewsHandler).clearFocus(id)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        "synchronizeToNativeViewHierarchy" -> {
                            val synchronize = arguments as Boolean
                            try {
                                (viewsChannel.handler as platform.ViewsHandler).synchronizeToNativeViewHierarchy(synchronize)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        "touch" -> {
                            val list = arguments as List<*>
                            // Touch data arrives as a positional list of 16 entries. Entries 9 and
                            // 10 are doubles narrowed to float, entry 15 may be any Number and
                            // becomes a long, and entries 5 and 6 pass through uncast.
                            val touch = platform.ViewTouch(list[0] as Int, list[1] as Number?, list[2] as Number?,
                                    list[3] as Int, list[4] as Int, list[5], list[6],
                                    list[7] as Int, list[8] as Int, (list[9] as Double).toFloat(),
                                    (list[10] as Double).toFloat(), list[11] as Int,
                                    list[12] as Int, list[13] as Int, list[14] as Int,
                                    (list[15] as Number).toLong())
                            try {
                                (viewsChannel.handler as platform.ViewsHandler).onTouch(touch)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        "setDirection" -> {
                            val map = arguments as Map<*, *>
                            val id = map["id"] as Int
                            val direction = map["direction"] as Int
                            try {
                                (viewsChannel.handler as platform.ViewsHandler).setDirection(id, direction)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        "dispose" -> {
                            // dispose reads the id from a map, unlike clearFocus.
                            val id = (arguments as Map<*, *>)["id"] as Int
                            try {
                                (viewsChannel.handler as platform.ViewsHandler).dispose(id)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }
                        else -> {
                            // An unknown method name gets a not-implemented reply.
                            result.notImplemented()
                        }
                    }
                }
            }
            else -> {
                val holder = payload as content.SensitiveContentHolder
                val delegate = holder.delegate as SharedComponent?
                if (delegate != null) {
                    when (call.first as String) {
                        "SensitiveContent.getContentSensitivity" -> {
                            try {
                                val sensitivity = delegate.getContentSensitivity()
                                // Maps the delegate's value: 0, 1 and 2 pass through unchanged,
                                // and any other value is reported as 3.
                                result.success(if (sensitivity != 0) if (sensitivity == 1) 1 else if (sensitivity == 2) 2 else 3 else 0)
                            } catch (e: IllegalStateException) {
                                result.error("error", e.message, null)
                            } catch (e: IllegalArgumentException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "SensitiveContent.setContentSensitivity" -> {
                            // Maps the incoming index: 0 becomes 0, 1 becomes 1, 2 keeps the
                            // starting value 2, and any other index goes to throwIllegalArgument
                            // with a message naming it.
                            val index = call.second as Int
                            try {
                                val target = (holder.delegate as SharedComponent)
                                var contentSensitivity = 2
                                if (index != 0) {
                                    if (index == 1) {
                                        contentSensitivity = 1
                                    } else if (index != 2) {
                                        failures.Errors.throwIllegalArgument(strings.Formatting.concat(index, "contentSensitivityIndex ", " not known to the SensitiveContentChannel."))
                                        contentSensitivity = 0
                                    }
                                } else {
                                    contentSensitivity = 0
                                }
                                target.setContentSensitivity(contentSensitivity)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", e.message, null)
                            } catch (e: IllegalArgumentException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "SensitiveContent.isSupported" -> {
                            // Reports true only on Android API level 35 (VANILLA_ICE_CREAM) or
                            // later.
                            result.success(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) false else true)
                        }
                        else -> {
                            result.notImplemented()
                        }
                    }
                }
            }
        }
    }

    fun getCurrentState(): status.Status? {
        val cell = payload as flow.StateCell
        val value = flow.StateCell.STATE.get(cell)
        // The cell stores NULL_VALUE in place of null, so that value is reported as null.
        return if (value === flowimpl.FlowSymbols.NULL_VALUE) null else value as status.Status
    }

    override fun createLoader(factory: loading.MultiLoaderFactory): loading.DataLoader {
        return when (kind) {
            // Kind 2 builds a resource-uri loader over the payload's Resources, with a
            // Uri-to-AssetFileDescriptor loader from the factory. Every other kind wraps this
            // instance, which then serves openUriDataSource.
            2 -> loading.ResourceUriLoader(payload as Resources, factory.build(Uri::class.java, AssetFileDescriptor::class.java))
            else -> loading.UriDataLoader(this)
        }
    }

    override fun skip(count: Long): Long {
        val stream = payload as InputStream
        // A negative count skips nothing.
        if (count < 0) return 0
        var remaining = count
        while (remaining > 0) {
            val skipped = stream.skip(remaining)
            // InputStream.skip may return 0 before the end of the stream, so a single read tells a
            // stall from the end. For example, count 10 where skip gives 4, then 0, then a read
            // succeeds leaves 5 remaining. The method returns the number actually skipped, which
            // is less than count only at the end of the stream.
            if (skipped <= 0) {
                if (stream.read() == -1) {
                    break
                }
                remaining -= 1
            } else {
                remaining -= skipped
            }
        }
        return count - remaining
    }

    fun onAudioSinkError(error: Exception) {
        // The error is always logged; it is posted to listeners only when the dispatcher has a
        // handler, otherwise it is only logged.
        logging.Logger.error("MediaCodecAudioRenderer", "Audio sink error", error)
        val dispatcher = (payload as audio.AudioRenderer).eventDispatcher
        val handler = dispatcher.handler as Handler?
        if (handler != null) {
            handler.post(audio.DispatchTask(8, dispatcher, error))
        }
    }

    fun prepareTracks() {
        val period = payload as hls.MergedPeriod
        // Each wrapper's completion counts down the pending total, and only the call that brings
        // it to zero or below builds the track list.
        period.pendingPrepareCount--
        if (period.pendingPrepareCount > 0) return

        val wrappers = period.wrappers
        var totalGroupCount = 0
        // The first pass only sums group counts so the array can be sized exactly. The second
        // copies groups in wrapper order; for example, wrappers with 2 and 3 groups fill slots 0-1
        // and then 2-4.
        for (wrapper in wrappers) {
            wrapper.assertPrepared()
            totalGroupCount += wrapper.trackGroups.length
        }

        val groups = arrayOfNulls<media.TrackGroup>(totalGroupCount)
        val preparedWrappers = period.wrappers
        var groupIndex = 0
        for (wrapper in preparedWrappers) {
            wrapper.assertPrepared()
            val wrapperGroupCount = wrapper.trackGroups.length
            var index = 0
            while (index < wrapperGroupCount) {
                wrapper.assertPrepared()
                groups[groupIndex] = wrapper.trackGroups.get(index)
                index++
                groupIndex++
            }
        }

        // trackGroups is set before onPrepared, so the callback already sees the merged list.
        period.trackGroups = source.TrackGroupList(groups)
        period.callback.onPrepared(period)
    }

    // Merges the new status into the current one, retrying the compare-and-set until it succeeds.
    fun updateState(newStatus: status.Status) {
        val cell = payload as flow.StateCell
        while (true) {
            var current: Any? = flow.StateCell.STATE.get(cell)
            var next: Any = flowimpl.FlowSymbols.NULL_VALUE
            // The cell stores NULL_VALUE for null. It becomes null here for merging and is turned
            // back below, because compareAndSet must see the raw stored value.
            if (current === next) {
                current = null
            }
            var merged = current as status.Status?

            if (!(merged is status.ClearedStatus || intrinsics.Checks.areEqual(merged, status.InitialStatus.INSTANCE))) {
                if (merged is status.LeveledStatus) {
                    if (newStatus.level > merged.level) {
                        merged = newStatus
                    }
                } else if (merged !is status.FinalStatus) {
                    throw control.NoBranchException()
                }
            } else {
                merged = newStatus
            }

            // Turns null back into the stored sentinel so it matches what the cell actually holds.
            if (current == null) {
                current = next
            }
            if (merged != null) {
                next = merged
            }
            // If another thread changed the cell since it was read, the loop reads the new value
            // again and redoes the merge.
            if (cell.compareAndSet(current, next)) break
        }
    }

    companion object {
        /**
         * Volatile so that other threads see a fully built instance in the double-checked lock
         * below.
         */
        @Volatile
        @JvmField
        var instance: ChannelDispatcher? = null

        @JvmStatic
        fun getInstance(): ChannelDispatcher {
            // The check outside the lock skips locking once the instance exists. The check inside
            // stops two threads from each creating one.
            if (instance == null) {
                synchronized(ChannelDispatcher::class.java) {
                    if (instance == null) {
                        // The shared instance has kind 0 and a null payload, since the
                        // two-argument constructor ignores its flag.
                        instance = ChannelDispatcher(0, false)
                    }
                }
            }
            return instance!!
        }
    }
}
