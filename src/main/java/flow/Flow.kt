package flow

import markers.EmptyMarker
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation

fun interface FlowSink {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

/** A flow: collect hands each value to sink. */
fun interface FlowCollector {
    fun collect(sink: FlowSink, continuation: Continuation<Any?>): Any?
}

/** Holds one value, with EmptyMarker.NULL_VALUE standing for null. */
class StateHolder(initial: Any?) {
    /**
     * Null is stored as NULL_VALUE, and value maps the marker back to null.
     */
    private val ref = AtomicReference(initial ?: EmptyMarker.NULL_VALUE)

    val value: Any?
        get() = ref.get().takeIf { it !== EmptyMarker.NULL_VALUE }

    /**
     * AtomicReference compares by identity: to expect a null value, pass NULL_VALUE, not null.
     */
    fun compareAndSet(expect: Any?, update: Any?): Boolean = ref.compareAndSet(expect, update)
}
