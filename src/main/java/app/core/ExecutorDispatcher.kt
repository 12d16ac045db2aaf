/*
 * Runs Kovenant tasks on one cached thread pool shared by every instance; idle workers end after
 * five minutes.
 */
package app.core

import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import nl.komponents.kovenant.Dispatcher

class ExecutorDispatcher : Dispatcher {
    companion object {
        private var workerCount = 0

        private fun newWorkerThread(runnable: Runnable): Thread {
            // Names run Worker-1, Worker-2 and so on across all instances.
            val workerName = "Worker-${++workerCount}"
            return Thread(runnable, workerName).apply { isDaemon = true }
        }

        private val executor = Executors.newCachedThreadPool { newWorkerThread(it) }.apply {
            (this as? ThreadPoolExecutor)?.setKeepAliveTime(5, TimeUnit.MINUTES)
        }
    }

    override fun offer(task: () -> Unit): Boolean {
        executor.submit(Runnable { task() })

        // Every task goes to the pool, so offer never reports refusal.
        return true
    }
}
