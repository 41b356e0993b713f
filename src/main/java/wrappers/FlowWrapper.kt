package wrappers

import flow.FlowSink
import kotlin.coroutines.Continuation

/** Passes each value on to sink. */
class FlowWrapper(private val sink: FlowSink, kind: Int) : FlowSink {
    /**
     * Returns sink's result, so a suspension marker passes back unchanged.
     */
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = sink.emit(value, continuation)
}
