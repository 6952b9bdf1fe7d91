package com.quadania.app.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.Result
import kotlin.coroutines.Continuation

private class ProviderFutureRunnable(
    private val cont: Continuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        // If the future failed, get() throws here and the continuation is never resumed.
        cont.resumeWith(Result.success(future.get()))
    }
}
