// Small replacement for the part of the Anko library (org.jetbrains.anko) that this app uses:
// doAsync, uiThread and AnkoAsyncContext. It is NOT the real Anko; no registry here serves that
// library, so these few members were written from the app's own call sites.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Receiver of a doAsync task; holds the caller weakly so a finished activity can be collected. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

// One daemon background thread runs the tasks in the order they were started.
private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    val thread = Thread(runnable, "doAsync")
    thread.isDaemon = true
    thread
}

/**
 * Runs [task] on the background thread. An exception thrown by the task ends the task and is
 * given to [exceptionHandler] (by default its stack trace is printed); it never reaches the caller.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = { throwable -> throwable.printStackTrace() },
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (throwable: Throwable) {
            exceptionHandler?.invoke(throwable)
        }
        Unit
    })
}

/**
 * Posts [f] to the main looper. Returns false, and posts nothing, when the caller held by the
 * weak reference is already gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref: T = weakRef.get() ?: return false
    // Posts even from the main thread, where Anko calls f directly.
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}
