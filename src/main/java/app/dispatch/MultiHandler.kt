package app.dispatch

import wrappers.FlowWrapper
import datastate.DataState
import datastate.EmptyState
import datastate.ErrorState
import datastate.InitialState
import datastate.ReadyState
import datastate.VersionedState
import faults.IllegalStateFault
import content.ContentInfoView
import callbacks.StatusCallback
import results.ResultCallback
import menu.ConfigHolder
import menu.MenuItemHolder
import markers.EmptyMarker
import symbols.Placeholder
import symbols.Receiver
import values.ChannelSource
import values.ChangeListener
import values.Transformer
import values.ValueCallback
import values.ValueListener
import values.ValueMapper
import values.ValueReader
import flow.FlowCollector
import flow.FlowSink
import flow.StateHolder
import listeners.ResultListener
import events.EventListener
import calls.CallContext
import messaging.BinaryHandler
import messaging.BinaryReply
import messaging.MessageSink
import messaging.ResultHandle
import messaging.ResultSink
import queues.TaskQueue
import messenger.Messenger
import crypto.Poly1305State
import crypto.SalsaCore
import completion.CompletionSource
import futures.BaseFuture
import futures.FailureValue
import flags.FlagSet
import api.ApiClient
import api.TaskResultCallback
import requests.RequestOptions
import errors.ErrorDetails
import replies.Callbacks
import handlers.ReplyCallback
import operations.OperationException
import nodes.DataNode
import snapshots.ChildIterable
import snapshots.Snapshot
import iteration.IteratorAdapter
import caches.OrderedCache
import options.Options
import options.Outcome
import actions.Action
import common.Request
import common.Strings
import totp.TotpSecretInfo
import windowing.WindowDelegate

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.LaunchedFragmentInfo
import androidx.fragment.app.FragmentManagerImpl

import android.content.ClipData
import android.util.Log
import android.view.ContentInfo

import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.fido.zzp
import com.google.android.gms.internal.fido.zzs
import com.google.android.gms.internal.firebase_auth_api.zzair
import com.google.android.gms.internal.firebase_auth_api.zzaix
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * One class serves many unrelated roles; kind records which constructor ran and target holds the
 * object every method casts to, so a method works only on an instance whose target has the type
 * that method expects.
 */
class MultiHandler : MessageSink, ResultListener, Transformer, Receiver, EventListener, Continuation<Any?, Any?>, RemoteCall<Any?, TaskCompletionSource<Any?>>, ResultCallback, ConfigHolder, FlowCollector, com.dexterous.flutterlocalnotifications.PermissionRequestListener, ContentInfoView, StatusCallback {
    @JvmField
    val kind: Int

    @JvmField
    var target: Any?

    constructor(client: ApiClient, options: RequestOptions) {
        this.kind = 10
        this.target = options
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Flattens a snapshot into a map under "snapshot" with key, value, priority and childKeys, so
     * the result holds only plain maps, lists, strings and numbers.
     */
    constructor(snapshot: Snapshot) {
        this.kind = 3
        this.target = LinkedHashMap<Any?, Any?>()
        val map: MutableMap<Any?, Any?> = LinkedHashMap()
        map["key"] = snapshot.reference.key()
        val indexed = snapshot.indexedNode
        map["value"] = indexed.node.value
        val value = indexed.node.priority().value
        // Long priorities become Double so every numeric priority has one type; other priority
        // values pass through unchanged.
        map["priority"] = if (value is Long) value.toDouble() else value
        val childCount = indexed.node.childCount().toInt()
        if (childCount == 0) {
            map["childKeys"] = emptyList<String>()
        } else {
            // The array is sized from childCount and filled with empty strings first, so any slot
            // the iterator does not reach stays "" rather than null.
            val childKeys = arrayOfNulls<String>(childCount)
            var index = 0
            for (i in 0 until childCount) {
                childKeys[i] = ""
            }
            val iterator = indexed.iterator()
            val children = ChildIterable(snapshot, iterator)
            val adapter = IteratorAdapter(children, 2)
            while (adapter.hasNext()) {
                var key = (adapter.next() as Snapshot).reference.key()
                // A child with no key is stored as "" so childKeys never holds null.
                if (key == null) {
                    key = ""
                }
                childKeys[index] = key
                index++
            }
            map["childKeys"] = childKeys.toList()
        }
        (this.target as LinkedHashMap<Any?, Any?>)["snapshot"] = map
    }

    constructor(bytes: ByteArray) {
        this.kind = 15
        this.target = bytes
    }

    constructor(value: Boolean) {
        this.kind = 14
        this.target = AtomicBoolean(value)
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            1 -> this.target = Any()
            2 -> this.target = OrderedCache(5, 1.0f, false)
            11 -> this.target = CopyOnWriteArrayList<Any?>()
            12 -> this.target = StateHolder(EmptyState.INSTANCE)
            27 -> this.target = FlagSet()
            else -> this.target = HashMap<Any?, Any?>()
        }
    }

    /**
     * Kind 6 is the only kind for which toString prints the ContentInfoCompat form.
     */
    constructor(contentInfo: ContentInfo) {
        this.kind = 6
        this.target = contentInfo
    }

    fun getState(): DataState {
        return (target as StateHolder).value as DataState
    }

    // Opens a secret box: checks the Poly1305 tag, then decrypts with the Salsa20 key stream.
    fun decrypt(box: ByteArray?, nonce: ByteArray): ByteArray? {
        if (box != null) {
            var length = box.size
            if (length >= 16 && nonce.size == 24) {
                // The box is copied 16 bytes in, so the tag sits at input[16..32) and the
                // ciphertext begins at 32 after a 32-byte zero region; for a 20-byte box,
                // paddedLength is 36 and 4 ciphertext bytes are authenticated.
                val paddedLength = length + 16
                val input = ByteArray(paddedLength)
                val output = ByteArray(paddedLength)
                for (i in 0 until length) {
                    input[i + 16] = box[i]
                }
                val polyKey = ByteArray(32)
                if (paddedLength >= 32) {
                    val subkey = ByteArray(32)
                    val sigma = SalsaCore.SIGMA
                    val key = target as ByteArray
                    // The subkey comes from the key and the first 16 nonce bytes; the last 8 nonce
                    // bytes seed the block counter.
                    SalsaCore.deriveSubkey(subkey, nonce, key, sigma)
                    val nonceTail = ByteArray(8)
                    for (i in 0 until 8) {
                        nonceTail[i] = nonce[i + 16]
                    }
                    val counter = ByteArray(16)
                    val stream = ByteArray(64)
                    for (i in 0 until 16) {
                        counter[i] = 0
                    }
                    for (i in 0 until 8) {
                        counter[i] = nonceTail[i]
                    }
                    // Block zero of the key stream gives the one-time Poly1305 key from its first
                    // 32 bytes, which is why the zero region before the ciphertext is 32 bytes
                    // long.
                    SalsaCore.block(stream, counter, subkey, sigma)
                    for (i in 0 until 32) {
                        polyKey[i] = stream[i]
                    }
                    // From here length counts ciphertext bytes only, without the tag.
                    length -= 16
                    val poly = Poly1305State(polyKey)
                    val offset: Int
                    val remaining: Int
                    if (length >= 16) {
                        // Full 16-byte blocks go straight to the MAC; for 37 ciphertext bytes, 32
                        // are processed here and 5 are left over.
                        val fullBlocks = length - length % 16
                        poly.processBlocks(input, 32, fullBlocks)
                        offset = 32 + fullBlocks
                        remaining = length - fullBlocks
                    } else {
                        remaining = length
                        offset = 32
                    }
                    val buffer = poly.buffer
                    if (remaining != 0) {
                        for (i in 0 until remaining) {
                            buffer[poly.leftover + i] = input[offset + i]
                        }
                        poly.leftover += remaining
                    }
                    val reduced = IntArray(10)
                    val leftover = poly.leftover
                    if (leftover != 0) {
                        var i = leftover + 1
                        // A short final block is padded with a 1 byte and then zeros, and
                        // finalFlag marks that block so it is not given the usual high bit.
                        buffer[leftover] = 1
                        while (i < 16) {
                            buffer[i] = 0
                            i++
                        }
                        poly.finalFlag = 1
                        poly.processBlocks(buffer, 0, 16)
                    }
                    // final carry propagation of the accumulator
                    val h = poly.accumulator
                    val h1Start = h[1]
                    var carry = h1Start ushr 13
                    h[1] = h1Start and 0x1fff
                    for (i in 2 until 10) {
                        val sum = h[i] + carry
                        carry = sum ushr 13
                        h[i] = sum and 0x1fff
                    }
                    // Carry out of the top limb wraps into limb 0 times 5, since 2^130 is
                    // congruent to 5 modulo 2^130 - 5.
                    val h0 = carry * 5 + h[0]
                    val low = h0 and 0x1fff
                    h[0] = low
                    val h1 = h[1] + (h0 ushr 13)
                    h[1] = h1 and 0x1fff
                    h[2] += h1 ushr 13
                    // h + 5 - 2^130, kept only when h >= p
                    val g0 = low + 5
                    var gCarry = g0 ushr 13
                    reduced[0] = g0 and 0x1fff
                    for (i in 1 until 10) {
                        val sum = h[i] + gCarry
                        gCarry = sum ushr 13
                        reduced[i] = sum and 0x1fff
                    }
                    // Subtracting 8192 from the top limb removes 2^130; the resulting mask is all
                    // ones when h is at least p, and the swap below picks h - p or h without
                    // branching.
                    reduced[9] = (reduced[9] - 8192) and 0xffff
                    val mask = ((gCarry xor 1) - 1) and 0xffff
                    for (i in 0 until 10) {
                        reduced[i] = reduced[i] and mask
                    }
                    val inverse = mask.inv()
                    for (i in 0 until 10) {
                        h[i] = (h[i] and inverse) or reduced[i]
                    }
                    // pack the 13-bit limbs into 16-bit words
                    val w0 = h[0]
                    val w1 = h[1]
                    val packed0 = (w0 or (w1 shl 13)) and 0xffff
                    h[0] = packed0
                    val w2 = h[2]
                    h[1] = ((w1 ushr 3) or (w2 shl 10)) and 0xffff
                    val w3 = h[3]
                    h[2] = ((w2 ushr 6) or (w3 shl 7)) and 0xffff
                    val w4 = h[4]
                    h[3] = ((w3 ushr 9) or (w4 shl 4)) and 0xffff
                    val w45 = (w4 ushr 12) or (h[5] shl 1)
                    val w6 = h[6]
                    h[4] = (w45 or (w6 shl 14)) and 0xffff
                    val w7 = h[7]
                    h[5] = ((w6 ushr 2) or (w7 shl 11)) and 0xffff
                    val w8 = h[8]
                    h[6] = ((w7 ushr 5) or (w8 shl 8)) and 0xffff
                    h[7] = ((w8 ushr 8) or (h[9] shl 5)) and 0xffff
                    val pad = poly.pad
                    // The pad is added mod 2^128 with 16-bit carries, and the eight words are
                    // written little-endian as the 16-byte tag.
                    var sum = packed0 + pad[0]
                    h[0] = sum and 0xffff
                    for (i in 1 until 8) {
                        sum = (sum ushr 16) + (h[i] + pad[i])
                        h[i] = sum and 0xffff
                    }
                    val tag = ByteArray(16) { i -> ((h[i / 2] ushr ((i % 2) * 8)) and 0xFF).toByte() }
                    // constant-time tag comparison
                    var diff = 0
                    // Every byte is compared no matter where a difference is, so timing does not
                    // reveal how much of the tag matched.
                    for (i in 0 until 16) {
                        diff = diff or ((input[i + 16].toInt() xor tag[i].toInt()) and 0xff)
                    }
                    // diff is zero only on a full match; decrementing then sets bit 8, and that
                    // bit alone passes the check below.
                    diff--
                    if (((diff ushr 8) and 1) - 1 == 0) {
                        // Decryption goes over the whole padded buffer starting at the same
                        // counter as the MAC key, so block zero's first 32 bytes fall on the zero
                        // region and the ciphertext at offset 32 meets key stream from byte 32 on.
                        var remainingBytes = paddedLength.toLong()
                        val streamKey = ByteArray(32)
                        SalsaCore.deriveSubkey(streamKey, nonce, key, sigma)
                        val streamNonce = ByteArray(8)
                        for (i in 0 until 8) {
                            streamNonce[i] = nonce[i + 16]
                        }
                        val streamCounter = ByteArray(16)
                        val keyStream = ByteArray(64)
                        for (i in 0 until 16) {
                            streamCounter[i] = 0
                        }
                        for (i in 0 until 8) {
                            streamCounter[i] = streamNonce[i]
                        }
                        var inputOffset = 0
                        var outputOffset = 0
                        while (remainingBytes >= 64L) {
                            SalsaCore.block(keyStream, streamCounter, streamKey, sigma)
                            for (i in 0 until 64) {
                                output[outputOffset + i] =
                                    ((input[inputOffset + i].toInt() xor keyStream[i].toInt()) and 0xff).toByte()
                            }
                            // Only the high 8 counter bytes are a little-endian block counter; the
                            // low 8 bytes keep holding the nonce tail.
                            var counterCarry = 1
                            for (i in 8 until 16) {
                                val next = counterCarry + (streamCounter[i].toInt() and 0xff)
                                streamCounter[i] = (next and 0xff).toByte()
                                counterCarry = next ushr 8
                            }
                            remainingBytes -= 64L
                            outputOffset += 64
                            inputOffset += 64
                        }
                        // A last partial block uses just as many key-stream bytes as remain.
                        if (remainingBytes > 0L) {
                            SalsaCore.block(keyStream, streamCounter, streamKey, sigma)
                            var i = 0
                            while (i < remainingBytes) {
                                output[outputOffset + i] =
                                    ((input[inputOffset + i].toInt() xor keyStream[i].toInt()) and 0xff).toByte()
                                i++
                            }
                        }
                        // The 32-byte zero region is dropped, so the plaintext is exactly as long
                        // as the ciphertext.
                        val plain = ByteArray(length)
                        for (i in 0 until length) {
                            plain[i] = output[i + 32]
                        }
                        return plain
                    }
                }
            }
        }
        return null
    }

    fun setException(e: Exception) {
        val future = target as CompletionSource
        val failure = FailureValue(e)
        // Only the first completion takes effect; when a value is already set the CAS fails and e
        // is dropped.
        if (BaseFuture.atomicHelper.casValue(future, null, failure)) {
            BaseFuture.complete(future)
        }
    }

    /**
     * Retries until the compare-and-set succeeds, so a concurrent change is never overwritten by a
     * stale read.
     */
    fun updateState(newState: DataState) {
        var holder: StateHolder
        var current: Any?
        var next: Any?
        do {
            holder = target as StateHolder
            current = holder.value
            next = current as DataState?
            if (next !is ErrorState && next != EmptyState.INSTANCE) {
                if (next !is VersionedState) {
                    if (next !is ReadyState) {
                        if (next is InitialState) {
                            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        throw IllegalStateFault()
                    }
                } else {
                    val version = next.version
                    if (newState.version > version) {
                        next = newState
                    }
                }
            } else {
                next = newState
            }
            // Nulls are swapped for the NULL_VALUE marker on both sides before the
            // compare-and-set, so a null value is compared the same way as a stored marker.
            val nullMarker: Placeholder = EmptyMarker.NULL_VALUE
            if (current == null) {
                current = nullMarker
            }
            if (next == null) {
                next = nullMarker
            }
        } while (!holder.compareAndSet(current, next))
    }

    fun handlePermission(requestCode: Int, isGranted: Boolean) {
        val holder = target as FlagSet
        if (isGranted) {
            holder.set(requestCode)
        }
    }

    fun resolveDefault(request: Request): Outcome {
        return Outcome.INSTANCE
    }

    override fun dispatchItem(menu: MenuItemHolder, b: Boolean) {
        (target as WindowDelegate).closeMenu(menu)
    }

    override fun accept(client: Any, source: TaskCompletionSource<Any?>) {
        val gmsClient = client as zzp
        val callback = TaskResultCallback(source)
        (gmsClient.service as zzs).zzc(callback, target as RequestOptions)
    }

    override fun setMessageHandler(channel: String, handler: BinaryHandler?) {
        (target as Messenger).setMessageHandler(channel, handler, null)
    }

    override fun getClip(): ClipData {
        return (target as ContentInfo).clip
    }

    override fun onClosed(context: CallContext) {
    }

    override fun observeValue(
        context: CallContext,
        listener: ChangeListener,
        previous: ValueListener,
        current: ValueListener
    ) {
        val callback = ValueCallback(this, context, current)
        (target as ChannelSource).post(callback)
    }

    override fun onPermissionsResult(result: Any?) {
        val permissionsMap = result as Map<*, *>
        val permissions = (permissionsMap.keys as Set<String>).toTypedArray()
        val values = ArrayList(permissionsMap.values)
        val grantResults = IntArray(values.size)
        for (i in 0 until values.size) {
            // A true value maps to 0 and false to -1, one grant result for each permission in map
            // order.
            grantResults[i] = if (values[i] as Boolean) 0 else -1
        }
        val manager: FragmentManager = target as FragmentManagerImpl
        // Requests are answered first in, first out; a result with nothing pending is logged and
        // ignored.
        val info = manager.mLaunchedFragments.pollFirst() as LaunchedFragmentInfo?
        if (info == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
            return
        }
        val who = info.mWho
        val fragment = manager.mFragmentStore.findActiveFragment(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            return
        }
        fragment.onRequestPermissionsResult(info.mRequestCode, permissions, grantResults)
    }

    override fun sendWithReply(channel: String, buffer: ByteBuffer?, reply: BinaryReply?) {
        (target as Messenger).sendWithReply(channel, buffer, reply)
    }

    override fun onSignal(signal: Int) {
    }

    override fun collect(sink: FlowSink, continuation: kotlin.coroutines.Continuation<Any?>): Any? {
        val wrapper = FlowWrapper(sink, 0)
        val result = (target as FlowCollector).collect(wrapper, continuation)
        // A suspended result is passed back so the caller resumes later; any finished result is
        // reported as Unit.
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Unit
    }

    override fun onMenuOpened(menu: MenuItemHolder): Boolean {
        val callback = (target as WindowDelegate).window.callback
        if (callback != null) {
            callback.onMenuOpened(108, menu)
        }
        return true
    }

    override fun onClearFailed(failure: Any?) {
        val error: Throwable = failure as OperationException
        val details = ErrorDetails("Clear Failed", error.message)
        Callbacks.reportError(target as ReplyCallback, details)
    }

    override fun transformValue(reader: ValueReader, value: Any?, mapper: Any?): Any? {
        val node = value as DataNode
        return (mapper as ValueMapper).mapValue((target as ValueReader).read(reader), node)
    }

    override fun createHandle(token: ResultHandle): TaskQueue {
        return (target as Messenger).createHandle(token)
    }

    override fun onResult(value: Any?) {
        val ignored = value as Void?
        val callback = target as ReplyCallback
        callback.invoke(Result.success(Unit))
    }

    override fun getFlags(): Int {
        return (target as ContentInfo).flags
    }

    override fun sendMessage(channel: String, data: ByteBuffer?) {
        (target as Messenger).sendWithReply(channel, data, null)
    }

    override fun getContentInfo(): ContentInfo {
        return target as ContentInfo
    }

    override fun complete(granted: Boolean) {
        (target as ResultSink).success(granted)
    }

    override fun setMessageHandler(channel: String, handler: BinaryHandler?, queue: TaskQueue?) {
        (target as Messenger).setMessageHandler(channel, handler, queue)
    }

    override fun then(task: Task<Any?>): Any? {
        if (!task.isSuccessful) {
            val exception = task.exception
            Preconditions.checkNotNull(exception)
            // A failed task is turned into a failed Task carrying the same exception instead of
            // being thrown.
            return Tasks.forException<Any?>(exception!!)
        }
        val response = task.result as zzair?
        if (response !is zzaix) {
            val message = Strings.concat(
                "Response should be an instance of StartTotpMfaEnrollmentResponse but was ",
                response!!.javaClass.name,
                "."
            )
            throw IllegalArgumentException(message)
        }
        val secret = response.zzf()
        Preconditions.checkNotNull(secret)
        val algorithm = response.zze()
        Preconditions.checkNotNull(algorithm)
        val codeLength = response.zzc()
        val interval = response.zzb()
        val deadline = response.zzd()
        val session = response.zza()
        Preconditions.checkNotNull(session)
        val auth = target as FirebaseAuth
        return Tasks.forResult(TotpSecretInfo(secret, algorithm, codeLength, interval, deadline, session, auth))
    }

    override fun toString(): String {
        return if (kind != 6) {
            super.toString()
        } else {
            "ContentInfoCompat{${target as ContentInfo}}"
        }
    }

    override fun onCancelled(p0: Int) {
    }

    override fun getSource(): Int {
        return (target as ContentInfo).source
    }

    override fun onRequestInProgress() {
        (target as ResultSink).error("permissionRequestInProgress", "Another permission request is already in progress", null)
    }

    companion object {
        @Volatile
        @JvmField
        var instance: MultiHandler? = null

        // digits, '#' and '*'
        @JvmStatic
        fun isDialpadKey(code: Int): Boolean {
            // 48..57 are the ASCII codes for '0' to '9', 35 is '#' and 42 is '*'.
            return code in 48..57 || code == 35 || code == 42
        }

        @JvmStatic
        fun create(callbacks: Callbacks): Options {
            val action = Action(27)
            val map = HashMap<Any?, Any?>()
            return Options(action, callbacks, map)
        }
    }
}
