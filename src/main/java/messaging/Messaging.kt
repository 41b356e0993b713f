package messaging

import queues.TaskQueue
import java.nio.ByteBuffer

interface MessageSink {
    /**
     * A null handler removes the channel's handler.
     */
    fun setMessageHandler(channel: String, handler: BinaryHandler?)

    fun setMessageHandler(channel: String, handler: BinaryHandler?, queue: TaskQueue?)

    fun sendMessage(channel: String, data: ByteBuffer?)

    /**
     * reply may be null; Messenger then gives the handler a reply that drops the answer.
     */
    fun sendWithReply(channel: String, buffer: ByteBuffer?, reply: BinaryReply?)

    /**
     * Messenger makes a new queue, with its own thread, on every call.
     */
    fun createHandle(token: ResultHandle): TaskQueue
}

fun interface BinaryHandler {
    fun onMessage(message: ByteBuffer?, reply: BinaryReply)
}

fun interface BinaryReply {
    fun reply(message: ByteBuffer?)
}

/** What a caller gives createHandle for a new queue. */
class ResultHandle

interface ResultSink {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
