package app.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import nl.komponents.kovenant.Dispatcher

class ExecutorDispatcher : Dispatcher {
    companion object {
        private var workerCount = 0

        private fun newWorkerThread(runnable: Runnable): Thread {
            val workerName = "Worker-${++workerCount}"
            // Daemon workers do not keep the process alive.
            return Thread(runnable, workerName).apply { isDaemon = true }
        }

        /**
         * The cached pool has no size cap. Idle workers are reclaimed after five minutes.
         */
        private val executor = Executors.newCachedThreadPool { newWorkerThread(it) }.apply {
            (this as? ThreadPoolExecutor)?.setKeepAliveTime(5, TimeUnit.MINUTES)
        }
    }

    /**
     * Tasks offered but not yet started, so that tryCancel and a forced stop can take them back.
     */
    private val pending = ConcurrentHashMap<() -> Unit, Future<*>>()

    override val stopped: Boolean
        get() = executor.isShutdown

    override val terminated: Boolean
        get() = executor.isTerminated

    override fun offer(task: () -> Unit): Boolean {
        // A stopped dispatcher takes no more tasks.
        if (executor.isShutdown) return false
        // Registered before it is handed to the pool, so a fast worker finds its entry to remove.
        val future = FutureTask<Unit> {
            pending.remove(task)
            task()
        }
        pending[task] = future
        executor.execute(future)

        // A throwing task's exception stays in the discarded Future.
        return true
    }

    override fun tryCancel(task: () -> Unit): Boolean {
        val future = pending.remove(task) ?: return false
        return future.cancel(false)
    }

    /**
     * Stops taking tasks. force drops the tasks not yet started and returns them; block waits for
     * the running ones, up to timeOutMs (0 waits without limit).
     */
    override fun stop(force: Boolean, timeOutMs: Long, block: Boolean): List<() -> Unit> {
        val dropped = mutableListOf<() -> Unit>()
        if (force) {
            for (task in pending.keys.toList()) {
                if (tryCancel(task)) dropped += task
            }
            executor.shutdownNow()
        } else {
            executor.shutdown()
        }
        if (block) {
            val waitMs = if (timeOutMs > 0) timeOutMs else Long.MAX_VALUE
            executor.awaitTermination(waitMs, TimeUnit.MILLISECONDS)
        }
        return dropped
    }
}
