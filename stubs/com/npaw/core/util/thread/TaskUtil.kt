// Stand-in for the analytics library's thread helper (not the real library): see README.
package com.npaw.core.util.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

object TaskUtil {
    /** Runs [block] on [looper]'s thread and returns once it is done; inline when already there or when looper is null. */
    fun runSyncIn(looper: Looper?, block: () -> Unit) {
        if (looper == null || looper.isCurrentThread) return block()
        val done = CountDownLatch(1)
        Handler(looper).post {
            try { block() } finally { done.countDown() }
        }
        done.await()
    }
}
