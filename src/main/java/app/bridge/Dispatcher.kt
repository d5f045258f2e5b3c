/*
 * Bundles several unrelated behaviours into one object whose kind, fixed by the constructor,
 * decides what the two untyped slots primary and secondary hold; each member casts them to the
 * types it expects. Kind 0 runs a task queue drained on the main handler, kind 4 listens on the
 * flutter/platform_views channel, kind 14 reads entry tables into a reader, kind 15 keeps counted
 * locks, and kind 2 builds tracks for a client and resumes it. The id-based view methods send an
 * id to secondary when secondary.j knows it and to primary otherwise.
 */
package app.bridge

import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.j_2
import io.flutter.plugin.platform.q_2
import io.flutter.plugin.platform.r_2
import io.flutter.view.i_2
import java.io.IOException
import java.util.ArrayDeque
import java.util.Arrays
import java.util.HashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

/**
 * One set of members serves five interfaces; each override assumes the slot types of the kind that
 * uses it, so calling it on another kind fails at its cast.
 */
class Dispatcher : ha.c_2, j_2, ga.h_2, pb.d_2, w2.z_2 {

    /** Selects which behaviour the shared members carry out. */
    val kind: Int
    /**
     * Main per-kind state: the task queue for kind 0, a lock map for kind 15 and the default path,
     * the channel for kind 4, a four-byte scratch buffer for kind 14.
     */
    var primary: Any? = null
    /**
     * Companion state: the context for kind 0, which getInstance overwrites on each call, the lock
     * pool for kind 15, the client for kind 2 and the reader for kind 14.
     */
    var secondary: Any? = null

    constructor(kind: Int) {
        this.kind = kind

        // Kinds 7 and 15 get their own slot objects; any other kind passed here gets two empty
        // maps.
        when (kind) {
            7 -> {
                primary = AtomicReference<Any?>()
                secondary = l.e_2()
            }

            15 -> {
                primary = HashMap<Any?, Any?>()
                secondary = a4.e_2(24)
            }

            else -> {
                primary = HashMap<Any?, Any?>()
                secondary = HashMap<Any?, Any?>()
            }
        }
    }

    constructor(primary: Any?, secondary: Any?, kind: Int) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Sets only kind; both slots stay null and repeatLastSample is not kept.
     */
    constructor(kind: Int, repeatLastSample: Boolean) {
        this.kind = kind
    }

    /**
     * Copies n.a and n.b into new maps, so later additions or removals in n do not show up here.
     */
    constructor(n: a6.n_2) {

        kind = 1
        primary = HashMap(n.a)
        secondary = HashMap(n.b)
    }

    constructor(context: Context) {
        kind = 0
        val queue = ConcurrentLinkedQueue<Any?>()
        primary = queue
        secondary = context
        // Seeds the queue so that scheduleDrain, which posts only for a non-empty queue, posts a
        // drain with zero delay.
        queue.add(InitialTask(this))
        scheduleDrain(0L)
    }

    constructor(
        maybeHandler: Handler?,
        callback: r0.z_2?
    ) {
        kind = 8
        // primary is the handler only when a callback exists; a null handler with a non-null
        // callback throws NullPointerException at the !!, and a null callback leaves primary null
        // so postCallback does nothing.
        primary = callback?.let { maybeHandler!! }
        secondary = callback
    }

    constructor(c: ValuePair, b: y9.g_2) {
        kind = 5
        this.secondary = c
        this.primary = b
    }

    constructor(messenger: y9.b) {
        kind = 4
        val handler = ChannelCallback(10, this)
        val channel = n9.n_2(messenger, "flutter/platform_views", ha.s_2.b, null)
        primary = channel
        channel.H(handler)
    }

    constructor(client: d1.q_2) {
        kind = 2
        this.secondary = client
        primary = n0.h0_2.o(null)
    }

    constructor(reader: w2.c0_2) {
        kind = 14
        this.secondary = reader
        this.primary = n0.r_2(ByteArray(4), 4)
    }

    /**
     * Lowers the hold count of the lock under safeKey inside the monitor on this: a count of 2
     * becomes 1 and the entry stays, a count of 1 becomes 0 and the entry leaves the map and goes
     * to the pool while fewer than ten are pooled. A missing key fails the non-null check and a
     * count below 1 throws. The unlock itself runs after the monitor is left.
     */
    fun releaseLock(safeKey: String) {
        val lock: y3.c_2 = synchronized(this) {
            val locks = primary as HashMap<Any?, Any?>
            val found = locks[safeKey]
            q4.g_2.c(found, "Argument must not be null")
            val held = found as y3.c_2
            val count = held.b
            if (count < 1) {
                throw IllegalStateException(
                    "Cannot release a lock that is not held, safeKey: " + safeKey + ", interestedThreads: " + held.b
                )
            }
            held.b = count - 1
            if (held.b == 0) {
                val removed = locks.remove(safeKey) as y3.c_2
                // Checks that the entry removed is the same object whose count was just lowered.
                if (removed != held) {
                    throw IllegalStateException(
                        "Removed the wrong lock, expected to remove: " + held + ", but actually removed: " + removed + ", safeKey: " + safeKey
                    )
                }
                val pool = secondary as a4.e_2
                val deque = pool.b_3 as ArrayDeque<Any?>
                // Keep at most ten released locks for reuse.
                synchronized(deque) {
                    if (deque.size < 10) {
                        deque.offer(removed)
                    }
                }
            }
            held
        }
        lock.a.unlock()
    }

    /**
     * Posts the payload, wrapped with this, on the kind 8 handler; with no handler the call does
     * nothing.
     */
    fun postCallback(payload: k0.c1_2) {
        val handler = primary as Handler?
        if (handler != null) {
            handler.post(a1.d_2(this, payload, 23))
        }
    }

    override fun a(r: Boolean) {
        ((primary as r_2).w.b_3 as r_2).r = r
    }

    /**
     * When the test on s passes, calls s.N(6) and then reads s.a() / 4 entries of four bytes, so
     * 12 remaining gives 3 entries. Each entry is copied into the scratch buffer and read as 16 +
     * 3 + 13 = 32 bits: a zero header skips the last 13 bits, otherwise those bits are a key that
     * gets a new reader entry and raises reader.n, so a repeated key adds nothing.
     */
    override fun b(s: n0.s_2) {
        val reader = secondary as w2.c0_2
        val readers = reader.h
        val scratch = primary as n0.r_2
        if (s.z() == 0 && (s.z() and 0x80) != 0) {
            s.N(6)
            val entryCount = s.a() / 4
            for (index in 0 until entryCount) {
                s.k(scratch.d, 0, 4)
                scratch.q(0)
                val header = scratch.i(16)
                scratch.t(3)
                if (header == 0) {
                    scratch.t(13)
                } else {
                    val key = scratch.i(13)
                    if (readers.get(key) == null) {
                        readers.put(key, w2.a0_2(k2.j_2(reader, key)))
                        reader.n++
                    }
                }
            }
            // Unless reader.a is 2, the entry under key 0 is dropped after the table is read.
            if (reader.a != 2) {
                readers.remove(0)
            }
        }
    }

    override fun c(location: n0.e0_2, viewport: p1.p_2, panTrackInfo: w2.e0_2) {
    }

    /**
     * Stores the registry on both sides, matching the split routing of the id-based methods.
     */
    override fun d(registry: i_2) {
        (primary as r_2).i.a = registry
        (secondary as q_2).h.a = registry
    }

    /**
     * Ids known to secondary are ignored; only other ids reach primary.w.
     */
    override fun e(contentId: Int, x: Double, y: Double) {
        if ((secondary as q_2).j(contentId) != null) {
            return
        }
        (primary as r_2).w.e(contentId, x, y)
    }

    /**
     * If secondary.j finds the id, secondary.q handles the call, otherwise primary.w does; h, l
     * and p follow the same rule.
     */
    override fun f(id: Int, splitLeft: Int) {
        if ((secondary as q_2).j(id) != null) {
            (secondary as q_2).q.f(id, splitLeft)
            return
        }
        (primary as r_2).w.f(id, splitLeft)
    }

    /**
     * Returns false for any id secondary knows, without asking primary.
     */
    override fun g(id: Int): Boolean {
        if ((secondary as q_2).j(id) != null) {
            return false
        }
        return (primary as r_2).g(id)
    }

    override fun h(e: ga.e_2) {
        if ((secondary as q_2).j(e.a) != null) {
            (secondary as q_2).q.h(e)
            return
        }
        (this.primary as r_2).w.h(e)
    }

    /**
     * For kind 9, wraps the collector with secondary and forwards to primary, mapping any finished
     * result to ua.g_2.a and passing COROUTINE_SUSPENDED through. Every other kind runs a
     * two-state resumable frame around primary's i call.
     */
    override fun i(collector: pb.e_2, continuation: ya.c_2): Any? {
        when (kind) {
            9 -> {
                val result = (primary as pb.d_2).i(oa.l_2(collector, secondary as h0.d_2, 1), continuation)
                return if (result !== za.a_2.COROUTINE_SUSPENDED) ua.g_2.a else result
            }

            else -> {
                // Reuse the caller's frame when it carries the resume flag.
                val frame: pb.l_2
                // The top bit of e marks a reusable frame; subtracting Int.MIN_VALUE clears it, so
                // e = Int.MIN_VALUE + 1 becomes state 1.
                if (continuation is pb.l_2 && (continuation.e and Int.MIN_VALUE) != 0) {
                    continuation.e = continuation.e - Int.MIN_VALUE
                    frame = continuation
                } else {
                    frame = pb.l_2(this, continuation)
                }
                val outcome = frame.d
                val wrapper: oa.l_2
                var aborted: qb.a_2? = null
                when (frame.e) {
                    0 -> {
                        a.a_2.Q(outcome)
                        val source = primary as com.xiaomi.push.service.o1_2
                        wrapper = oa.l_2(secondary as e0.p_2, collector)
                        var result: Any? = null
                        try {
                            frame.g = wrapper
                            // The state becomes 1 before the call, so a resume after suspension
                            // takes the second branch with the stored wrapper.
                            frame.e = 1
                            result = source.i(wrapper, frame)
                        } catch (abort: qb.a_2) {
                            aborted = abort
                        }
                        // Only a suspension without an abort returns early; a finished call or a
                        // caught abort falls through to the shared ending.
                        if (aborted == null && result === za.a_2.COROUTINE_SUSPENDED) {
                            return za.a_2.COROUTINE_SUSPENDED
                        }
                    }

                    // On resume the stored wrapper is read back and the saved outcome is checked
                    // inside the try, where an abort can arise.
                    1 -> {
                        wrapper = frame.g
                        try {
                            a.a_2.Q(outcome)
                        } catch (abort: qb.a_2) {
                            aborted = abort
                        }
                    }

                    else -> {
                        // Any other state is reported and the call returns null.
                        kb.c_2.s("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // An abort raised by our own wrapper ends the collection normally.
                if (aborted != null) {
                    // An abort tied to another wrapper is rethrown; one tied to this wrapper calls
                    // mb.v_2.a on frame.b_3 and ends normally.
                    if (aborted.a !== wrapper) throw aborted
                    mb.v_2.a(frame.b_3)
                }
                return ua.g_2.a
            }
        }
    }

    /**
     * Prefers secondary's entry for an id and falls back to primary's; on a hit secondary.j runs
     * twice.
     */
    override fun j(id: Int): ra.b? {
        if ((secondary as q_2).j(id) != null) {
            return (secondary as q_2).j(id)
        }
        return (primary as r_2).j(id)
    }

    /**
     * Always answered by primary.w, with no ownership check.
     */
    override fun k(mode: ga.d_2): Long {
        return (primary as r_2).w.k(mode)
    }

    override fun l(mode: Int) {
        if ((secondary as q_2).j(mode) != null) {
            (secondary as q_2).q.l(mode)
            return
        }
        (primary as r_2).w.l(mode)
    }

    override fun m() {
        (primary as r_2).m()
        (secondary as q_2).m()
    }

    /**
     * Goes only to secondary.q, unlike q, which goes only to primary.w.
     */
    override fun n(d: ga.d_2) {
        (secondary as q_2).q.c(d)
    }

    override fun o(g: ga.g_2, f: ga.f_2) {
        if ((secondary as q_2).j(g.a) != null) {
            return
        }
        (primary as r_2).w.o(g, f)
    }

    override fun p(id: Int) {
        if ((secondary as q_2).j(id) != null) {
            (secondary as q_2).q.p(id)
            return
        }
        (primary as r_2).w.p(id)
    }

    override fun q(d: ga.d_2) {
        (primary as r_2).w.q(d)
    }

    /**
     * Returns false when secondary holds no FlutterJNI; otherwise asks the engine whether surface
     * control is enabled.
     */
    override fun r(): Boolean {
        val jni: FlutterJNI? = (secondary as q_2).e
        if (jni == null) {
            return false
        }
        return jni.IsSurfaceControlEnabled()
    }

    /**
     * Reschedules only when the head task reports done; an empty queue or an unfinished head
     * leaves nothing scheduled.
     */
    fun drainQueue(delayMillis: Long) {
        val head = (primary as ConcurrentLinkedQueue<*>).peek() as QueuedTask?
        if (head != null && head.isDone()) {
            scheduleDrain(delayMillis)
        }
    }

    /**
     * Passes id through the codec held in the ValuePair's second part and hands the result to
     * primary.
     */
    override fun u(id: Any?) {
        (primary as y9.g_2).a((((secondary as ValuePair).second as ChannelHolder).codec as ha.l_2).a(id))
    }

    /**
     * Posts one DrainTask, wrapped with the registry and 9, on the main registry's handler after
     * delayMillis; an empty queue posts nothing.
     */
    fun scheduleDrain(delayMillis: Long) {
        if ((primary as ConcurrentLinkedQueue<*>).isNotEmpty()) {
            val drain = DrainTask(this)
            val registry = HandlerRegistry.main
            registry.handler.postDelayed(com.xiaomi.push.service.d0_2(registry, drain, 9), delayMillis)
        }
    }

    /**
     * Drops both slots; members that cast them to non-null types fail afterwards.
     */
    fun clear() {
        primary = null
        secondary = null
    }

    /**
     * Builds tracks from a response: response.first goes into each track and response.second gives
     * the attributes and descriptions. A range that fails to parse reports an SDP format error and
     * stops; with no range the default timing d1.h0_2.c is used.
     */
    fun configureTracks(response: ValuePair) {
        val client = secondary as d1.q_2
        var timing = d1.h0_2.c
        val range = (response.second as d1.k0_2).a.get("range") as String?
        if (range != null) {
            try {
                timing = d1.h0_2.a(range)
            } catch (error: k0.h0_2) {
                client.a.e("SDP format error.", error)
                return
            }
        }
        val uri: Uri = client.h
        o5.r_2.d(4, "initialCapacity")
        // Room for four tracks at first; when a fifth is added, o5.c0_2.e picks a capacity and the
        // array is copied only if that exceeds the current size.
        var tracks = arrayOfNulls<Any>(4)
        var index = 0
        var count = 0
        while (true) {
            val descriptions = (response.second as d1.k0_2).b
            if (index >= descriptions.d) {
                break
            }
            val description = descriptions.get(index) as d1.c_2
            // Only these encodings can be played.
            when (j8.c_2.d0(description.j.b)) {
                "MPEG4-GENERIC", "L8", "AC3", "AMR", "L16", "VP8", "VP9", "H264", "H265",
                "OPUS", "PCMA", "PCMU", "MP4A-LATM", "AMR-WB", "MP4V-ES", "H263-1998", "H263-2000" -> {
                    // Each accepted description becomes a track bound to the client's uri; other
                    // encodings are skipped without error.
                    val track = d1.b0_2(response.first as d1.r_2, description, uri)
                    val needed = count + 1
                    val capacity = o5.c0_2.e(tracks.size, needed)
                    if (capacity > tracks.size) {
                        tracks = Arrays.copyOf(tracks, capacity)
                    }
                    tracks[count] = track
                    count = needed
                }

                else -> {}
            }
            index++
        }
        // Trims the array to the first count entries; a count of 0 ends setup with a
        // no-playable-track report.
        val playable = o5.i0_2.p(count, tracks)
        val empty = playable.isEmpty()
        val listener: d1.t = client.a
        if (empty) {
            listener.e("No playable track.", null)
            return
        }
        val end = timing.b
        val session = listener.b_3 as d1.x_2
        // Each track is added to session.e at its position, then entry.b.f is called with the
        // entry's format and session.c.
        for (position in 0 until playable.d) {
            val track = playable.get(position) as d1.b0_2
            val entry = d1.w_2(session, track, position, session.h)
            session.e.add(entry)
            val format: d1.g_2 = entry.a.b
            val output: d1.t = session.c
            entry.b.f(format, output, 0)
        }
        val source = session.g.a as d1.a0_2
        // Duration is end minus start; m and n are set opposite, so exactly one is true depending
        // on whether end is unset.
        source.l = n0.h0_2.M(end - timing.a)
        source.m = !(end == TIME_UNSET)
        source.n = end == TIME_UNSET
        source.o = false
        source.x()
        // The client is marked set up only after the source has been updated.
        client.p = true
    }

    /**
     * Passes whether client.o was 2 to n9.w_2.z, then sets o to 1, clears r, and calls client.i
     * only when a pending value is set.
     */
    fun resume() {
        val client = secondary as d1.q_2
        n9.w_2.z(client.o == 2)
        client.o = 1
        client.r = false
        val pending = client.s
        if (pending != TIME_UNSET) {
            client.i(n0.h0_2.Z(pending))
        }
    }

    companion object {
        /**
         * Unset-time marker compared against range ends and pending values.
         */
        private const val TIME_UNSET = -9223372036854775807L

        @JvmField
        @Volatile
        var instance: Dispatcher? = null

        /** Returns the shared queue instance, bound to the latest context. */
        @JvmStatic
        fun getInstance(context: Context): Dispatcher {
            if (instance == null) {
                synchronized(Dispatcher::class.java) {
                    if (instance == null) {
                        instance = Dispatcher(context)
                    }
                }
            }
            instance!!.secondary = context
            return instance!!
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decodeAnimated(source: ImageDecoder.Source, width: Int, height: Int, options: u3.h_2): d4.w_2? {
            val drawable: Drawable = ImageDecoder.decodeDrawable(source, c4.b(width, height, options))
            if (drawable is AnimatedImageDrawable) {
                return d4.w_2(2, drawable)
            }
            kb.c_2.r(
                drawable,
                "Received unexpected drawable type for animated image, failing: "
            )
            return null
        }
    }
}
