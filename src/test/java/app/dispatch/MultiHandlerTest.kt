package app.dispatch

import actions.Action
import api.ApiClient
import calls.CallContext
import com.google.android.gms.internal.fido.zzp
import com.google.android.gms.internal.fido.zzs
import com.google.android.gms.internal.firebase_auth_api.zzair
import com.google.android.gms.internal.firebase_auth_api.zzaix
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import common.Request
import completion.CompletionSource
import datastate.DataState
import datastate.EmptyState
import datastate.ErrorState
import datastate.InitialState
import datastate.ReadyState
import datastate.VersionedState
import errors.ErrorDetails
import faults.IllegalStateFault
import flags.FlagSet
import flow.FlowCollector
import flow.FlowSink
import handlers.ReplyCallback
import menu.MenuItemHolder
import messaging.BinaryHandler
import messaging.ResultHandle
import messaging.ResultSink
import messenger.Messenger
import nodes.DataNode
import operations.OperationException
import options.Outcome
import replies.Callbacks
import requests.RequestOptions
import snapshots.Snapshot
import totp.TotpSecretInfo
import values.ChangeListener
import values.ChannelSource
import values.ValueCallback
import values.ValueListener
import values.ValueMapper
import values.ValueReader
import windowing.Window
import windowing.WindowCallback
import windowing.WindowDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class MultiHandlerTest {
    /**
     * Two hex digits make one byte, high digit first.
     */
    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private val key = hex("1b27556473e985d462cd51197a9a46c76009549eac6474f206c4ee0844f68389")
    private val nonce = hex("69696ee955b62b73cd62bda875fc73d68219e0036b7a0b37")
    /**
     * 18 bytes: 16 of authenticator and 2 of cipher text.
     */
    private val hiBox = hex("cf49b1774c8cb11d259910ffe6493dc958f7")

    @Test
    fun snapshotBecomesMapWithChildKeysInOrder() {
        val tree = DataNode(null, 7L, linkedMapOf("b" to DataNode(1L), "a" to DataNode("x")))
        val map = (MultiHandler(Snapshot("root", tree)).target as Map<*, *>)["snapshot"]
        assertEquals(mapOf("key" to "root", "value" to null, "priority" to 7.0, "childKeys" to listOf("b", "a")), map)
        val leaf = (MultiHandler(Snapshot("leaf", DataNode(5L, "high"))).target as Map<*, *>)["snapshot"]
        assertEquals(mapOf("key" to "leaf", "value" to 5L, "priority" to "high", "childKeys" to emptyList<String>()), leaf)
    }

    @Test
    fun secretBoxOpens() {
        val handler = MultiHandler(key)
        // A box of only the 16-byte authenticator opens to no bytes.
        assertArrayEquals(ByteArray(0), handler.decrypt(hex("2539121d8e234e652d651fa4c8cff880"), nonce))
        assertEquals("hi", String(handler.decrypt(hiBox, nonce)!!))
        val longBox = hex(
            "a3daf35bc1b4b6fbcff5b01bd483460948e61c220c9198de75fa3bd4a16f02cd626393f522572508747144262dfd2fee" +
                "5d4b03abd319e5192f18a0bdca5cd02365768676c0df966e42c37b0e2ae7b471c2cd7ebe6099449f0fa0544291a9de81" +
                "0aac6e7affb38618c759488472178e7ce57224f2"
        )
        // 116 bytes: 100 of text span two 64-byte key-stream blocks and a partial Poly1305 block.
        assertEquals("x".repeat(100), String(handler.decrypt(longBox, nonce)!!))
    }

    @Test
    fun secretBoxRefusesChangedOrMalformedInput() {
        val handler = MultiHandler(key)
        // Flipping one bit anywhere, in the authenticator or the text, must fail authentication.
        for (i in hiBox.indices) {
            val changed = hiBox.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }
            assertNull(handler.decrypt(changed, nonce))
        }
        // Shorter than an authenticator, so it is refused, not read past its end.
        assertNull(handler.decrypt(hiBox.copyOf(15), nonce))
        assertNull(handler.decrypt(null, nonce))
        // The nonce must be 24 bytes; 23 is refused.
        assertNull(handler.decrypt(hiBox, nonce.copyOf(23)))
    }

    @Test
    fun setExceptionFailsFutureOnce() {
        val future = CompletionSource()
        val first = Exception("first")
        val handler = MultiHandler(future, 0)
        handler.setException(first)
        // The first exception sticks; the second finds a value already set.
        handler.setException(Exception("second"))
        try {
            // get waits for complete, so setException must both set and release.
            future.get()
            fail()
        } catch (e: ExecutionException) {
            assertSame(first, e.cause)
        }
    }

    @Test
    fun storedStateStartsEmptyAndTakesNewState() {
        val handler = MultiHandler(12)
        assertSame(EmptyState.INSTANCE, handler.getState())
        val state = VersionedState("a", 1)
        handler.updateState(state)
        assertSame(state, handler.getState())
    }

    @Test
    fun updateStateRules() {
        val handler = MultiHandler(12)
        val first = VersionedState("a", 2)
        handler.updateState(first)
        // The same version as the stored one is not newer, so it is ignored.
        handler.updateState(VersionedState("old", 2))
        assertSame(first, handler.getState())
        val newer = ErrorState(3)
        handler.updateState(newer)
        assertSame(newer, handler.getState())
        val afterError = VersionedState("b", 1)
        // After an error, even a lower version is taken.
        handler.updateState(afterError)
        assertSame(afterError, handler.getState())
        val ready = ReadyState(5)
        handler.updateState(ready)
        // ReadyState is final, so even a higher version is dropped.
        handler.updateState(VersionedState("c", 9))
        assertSame(ready, handler.getState())

        val initial = MultiHandler(12).apply { updateState(InitialState(0)) }
        // From InitialState a versioned read is refused with a plain IllegalStateException.
        val thrown = runCatching { initial.updateState(VersionedState("d", 1)) }.exceptionOrNull()
        assertEquals(IllegalStateException::class.java, thrown!!.javaClass)
        assertTrue(thrown.message!!.startsWith("This is a bug in DataStore"))
        // A DataState subclass that updateState does not handle throws IllegalStateFault instead.
        val unknown = MultiHandler(12).apply { updateState(object : DataState(0) {}) }
        assertTrue(runCatching { unknown.updateState(VersionedState("e", 1)) }.exceptionOrNull() is IllegalStateFault)
    }

    @Test
    fun permissionFlagsHoldGrantedCodesOnly() {
        val handler = MultiHandler(27)
        handler.handlePermission(3, true)
        // A denial leaves the code's bit clear.
        handler.handlePermission(4, false)
        val flags = handler.target as FlagSet
        assertTrue(flags.get(3))
        assertFalse(flags.get(4))
    }

    @Test
    fun pluginPermissionReplyReachesSink() {
        val calls = mutableListOf<List<Any?>>()
        val sink = object : ResultSink {
            override fun success(result: Any?) {
                calls += listOf(result)
            }

            override fun error(code: String, message: String?, details: Any?) {
                calls += listOf(code, message, details)
            }
        }
        val handler = MultiHandler(sink, 0)
        handler.complete(true)
        // This reports an error with null details after the earlier success.
        handler.onRequestInProgress()
        assertEquals(
            listOf(listOf(true), listOf("permissionRequestInProgress", "Another permission request is already in progress", null)),
            calls
        )
    }

    @Test
    fun messengerDeliversToChannelHandlerAndBackToSender() {
        val handler = MultiHandler(Messenger(), 0)
        val received = LinkedBlockingQueue<String>()
        val replies = LinkedBlockingQueue<Any>()
        handler.setMessageHandler("echo") { message, reply ->
            received += "echo " + Charsets.UTF_8.decode(message!!)
            reply.reply(ByteBuffer.wrap(Thread.currentThread().name.toByteArray()))
        }
        // Without a queue, delivery is synchronous, so received is filled before the asserts run.
        handler.sendMessage("echo", ByteBuffer.wrap("one".toByteArray()))
        handler.sendWithReply("echo", ByteBuffer.wrap("two".toByteArray())) { replies += it!! }
        assertEquals(listOf("echo one", "echo two"), received.toList())
        val callerThread = Thread.currentThread().name
        // The handler replied on the caller's thread.
        assertEquals(callerThread, Charsets.UTF_8.decode(replies.take() as ByteBuffer).toString())

        val queue = handler.createHandle(ResultHandle())
        handler.setMessageHandler("queued", BinaryHandler { _, reply -> reply.reply(ByteBuffer.wrap(Thread.currentThread().name.toByteArray())) }, queue)
        handler.sendWithReply("queued", null) { replies += it!! }
        // Queued delivery is asynchronous, so poll waits for the reply.
        val queuedThread = Charsets.UTF_8.decode(replies.poll(5, TimeUnit.SECONDS) as ByteBuffer).toString()
        assertTrue(queuedThread != callerThread)

        handler.setMessageHandler("echo", null)
        // With the handler removed, the sender gets null.
        handler.sendWithReply("echo", null) { replies += it ?: "none" }
        assertEquals("none", replies.take())
    }

    @Test
    fun menuOpensThroughCallbackAndClosesThroughDelegate() {
        val heard = mutableListOf<Any>()
        val callback = object : WindowCallback {
            override fun onMenuOpened(featureId: Int, menu: MenuItemHolder) = heard.add("opened $featureId")

            override fun onPanelClosed(featureId: Int, menu: MenuItemHolder) {
                heard += "closed $featureId"
            }
        }
        val menu = object : MenuItemHolder {}
        val handler = MultiHandler(WindowDelegate(Window(callback)), 0)
        // Opening goes straight to the callback; closing goes through the delegate, both with
        // feature id 108.
        assertTrue(handler.onMenuOpened(menu))
        handler.dispatchItem(menu, true)
        assertEquals(listOf("opened 108", "closed 108"), heard)
        // A window with no callback still reports the menu as opened.
        assertTrue(MultiHandler(WindowDelegate(Window(null)), 0).onMenuOpened(menu))
    }

    @Test
    fun fidoCallCompletesSourceThroughService() {
        val challenge = byteArrayOf(1, 2, 3)
        val source = TaskCompletionSource<Any?>()
        // The source is complete before accept returns, with the challenge bytes as its result.
        MultiHandler(ApiClient(), RequestOptions(challenge)).accept(zzp(zzs()), source)
        assertTrue(source.task.isSuccessful)
        assertArrayEquals(challenge, source.task.result as ByteArray)
    }

    @Test
    fun totpEnrolmentGivesSecretInfo() {
        val auth = FirebaseAuth()
        // In TotpSecretInfo, 30 becomes the interval and 6 the code length.
        val response = zzaix("session", 30, 6, 99L, "SHA1", "secret")
        val task = MultiHandler(auth, 0).then(Tasks.forResult<Any?>(response)) as com.google.android.gms.tasks.Task<*>
        assertEquals(TotpSecretInfo("secret", "SHA1", 6, 30, 99L, "session", auth), task.result)
    }

    @Test
    fun totpEnrolmentPassesFailureAndRefusesOtherResponses() {
        val handler = MultiHandler(FirebaseAuth(), 0)
        val error = Exception("down")
        // A failed task is passed on with its exception, not thrown.
        val failed = handler.then(Tasks.forException(error)) as com.google.android.gms.tasks.Task<*>
        assertFalse(failed.isSuccessful)
        assertSame(error, failed.exception)
        try {
            // Any other response type is refused with IllegalArgumentException naming its class.
            handler.then(Tasks.forResult<Any?>(zzair()))
            fail()
        } catch (e: IllegalArgumentException) {
            assertEquals("Response should be an instance of StartTotpMfaEnrollmentResponse but was ${zzair::class.java.name}.", e.message)
        }
    }

    @Test
    fun valueEventReachesCurrentListenerWithContext() {
        val posted = mutableListOf<ValueCallback>()
        val reached = mutableListOf<Any>()
        val context = CallContext()
        MultiHandler(ChannelSource { posted += it }, 0).observeValue(
            context,
            object : ChangeListener {},
            ValueListener { reached += "previous" },
            ValueListener { reached += it }
        )
        // Nothing reaches a listener until the posted callback runs.
        assertTrue(reached.isEmpty())
        posted.single().run()
        // Only the current listener is reached, with the same context.
        assertEquals(listOf<Any>(context), reached)
    }

    @Test
    fun transformValueMapsWhatTargetReads() {
        val reader = ValueReader { "unused" }
        val node = DataNode("n")
        val handler = MultiHandler(ValueReader { if (it === reader) "read" else "other" }, 0)
        // The mapper gets what the target read from reader, together with the node.
        assertEquals("read" to node, handler.transformValue(reader, node, ValueMapper { value, n -> value to n }))
    }

    @Test
    fun replyCallbacksGiveSuccessAndClearFailure() {
        val results = mutableListOf<Result<Unit>>()
        val handler = MultiHandler(ReplyCallback { results += it }, 0)
        handler.onResult(null)
        handler.onClearFailed(OperationException("gone"))
        // onResult gives success whatever value it gets.
        assertEquals(Result.success(Unit), results[0])
        val details = results[1].exceptionOrNull() as ErrorDetails
        // A clear failure becomes ErrorDetails with code "Clear Failed" and the exception's
        // message.
        assertEquals("Clear Failed" to "gone", details.code to details.message)
    }

    @Test
    fun flowCollectPassesEveryValueToSink() {
        val continuation = Continuation<Any?>(EmptyCoroutineContext) {}
        val seen = mutableListOf<Any?>()
        val sink = FlowSink { value, _ -> seen += value }
        val flow = FlowCollector { s, c ->
            listOf(1, null, 3).forEach { s.emit(it, c) }
            "done"
        }
        // Once the flow finishes, collect returns Unit, not what the flow returned.
        assertEquals(Unit, MultiHandler(flow, 0).collect(sink, continuation))
        assertEquals(listOf(1, null, 3), seen)
        // A flow that suspends passes its marker back so the caller suspends too.
        assertSame(COROUTINE_SUSPENDED, MultiHandler(FlowCollector { _, _ -> COROUTINE_SUSPENDED }, 0).collect(sink, continuation))
    }

    @Test
    fun dialpadKeysAreDigitsHashAndStar() {
        // Only digits, # and * count; '/' and ':', either side of the digits in ASCII, do not.
        assertTrue("0123456789#*".all { MultiHandler.isDialpadKey(it.code) })
        assertFalse("/:\"+a ".any { MultiHandler.isDialpadKey(it.code) })
    }

    @Test
    fun defaultOutcomeAndOptions() {
        // Gives the shared Outcome instance for a request.
        assertSame(Outcome.INSTANCE, MultiHandler(0).resolveDefault(Request()))
        val callbacks = Callbacks()
        val options = MultiHandler.create(callbacks)
        // create builds action kind 27, the callbacks as given, and an empty map.
        assertEquals(27, options.action.kind)
        assertSame(callbacks, options.callbacks)
        assertTrue(options.map.isEmpty())
    }
}
