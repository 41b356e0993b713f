package futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference

/** A value set once through atomicHelper; complete releases those waiting in get. */
open class BaseFuture {
    private val value = AtomicReference<Any?>()
    private val released = CountDownLatch(1)

    fun get(): Any? {
        // Blocks until complete is called, even when a value was set earlier.
        released.await()
        val result = value.get()
        if (result is FailureValue) {
            throw ExecutionException(result.exception)
        }
        return result
    }

    class AtomicHelper {
        /**
         * Sets only while the value is still expect, compared by identity, so a second set from
         * null returns false.
         */
        fun casValue(future: BaseFuture, expect: Any?, update: Any?): Boolean = future.value.compareAndSet(expect, update)
    }

    companion object {
        @JvmField
        val atomicHelper = AtomicHelper()

        @JvmStatic
        fun complete(future: BaseFuture) {
            // A second call does nothing, since the latch is already at zero.
            future.released.countDown()
        }
    }
}

/** The value of a future that failed. */
class FailureValue(@JvmField val exception: Throwable)
