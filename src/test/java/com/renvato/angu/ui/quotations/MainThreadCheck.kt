package com.renvato.angu.ui.quotations

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import org.junit.rules.ExternalResource

/**
 * Under the Compose test's unconfined effect dispatcher, a screen's coroutine resumes on the thread
 * that finished its database or network work (the app's main dispatcher brings it back to the main
 * thread), and navigating from there trips lifecycle's main-thread check, which asks ArchTaskExecutor.
 * While this rule holds, that check answers yes.
 */
class MainThreadCheck : ExternalResource() {
    override fun before() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        private val io = DefaultTaskExecutor()
        override fun executeOnDiskIO(runnable: Runnable) = io.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = io.postToMainThread(runnable)
        override fun isMainThread() = true
    })

    override fun after() = ArchTaskExecutor.getInstance().setDelegate(null)
}
