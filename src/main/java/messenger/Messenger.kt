package messenger

import messaging.BinaryHandler
import messaging.BinaryReply
import messaging.ResultHandle
import queues.TaskQueue
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/** One handler per channel; a message goes to its channel's handler, on that handler's queue if it has one. */
class Messenger {
    private val handlers = ConcurrentHashMap<String, Pair<BinaryHandler, TaskQueue?>>()

    fun setMessageHandler(channel: String, handler: BinaryHandler?, queue: TaskQueue?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            // Replaces any earlier handler on channel.
            handlers[channel] = handler to queue
        }
    }

    fun sendWithReply(channel: String, message: ByteBuffer?, reply: BinaryReply?) {
        val entry = handlers[channel]
        if (entry == null) {
            // With no handler, the sender gets a null reply at once, on its own thread.
            reply?.reply(null)
            return
        }
        val (handler, queue) = entry
        // A missing reply becomes a no-op, so the handler can always reply.
        val delivery = Runnable { handler.onMessage(message, reply ?: BinaryReply {}) }
        // Without a queue the handler runs on the sender's thread before this returns; with one it
        // runs later.
        if (queue == null) delivery.run() else queue.execute(delivery)
    }

    fun createHandle(token: ResultHandle): TaskQueue = TaskQueue()
}
