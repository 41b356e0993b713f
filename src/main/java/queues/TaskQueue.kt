package queues

import java.util.concurrent.Executors

/** Runs a handler's messages in order on one background thread. */
class TaskQueue {
    /**
     * One daemon thread runs tasks in submit order and does not keep the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task).apply { isDaemon = true } }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
