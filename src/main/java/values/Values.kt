package values

import calls.CallContext
import nodes.DataNode

/** Where value callbacks run, as an Executor runs tasks. */
fun interface ChannelSource {
    fun post(callback: ValueCallback)
}

/** Reaches listener with context when run. */
class ValueCallback(owner: Any, private val context: CallContext, private val listener: ValueListener) : Runnable {
    /**
     * The listener runs only when the ChannelSource runs this, not when it is posted.
     */
    override fun run() {
        listener.onValue(context)
    }
}

fun interface ValueListener {
    fun onValue(context: CallContext)
}

interface ChangeListener

interface Transformer {
    fun transformValue(reader: ValueReader, value: Any?, mapper: Any?): Any?
}

fun interface ValueReader {
    /**
     * MultiHandler maps what its target reads from the reader passed to transformValue.
     */
    fun read(reader: ValueReader): Any?
}

fun interface ValueMapper {
    fun mapValue(value: Any?, node: DataNode): Any?
}
