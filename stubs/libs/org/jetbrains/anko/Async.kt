// Stand-in for Anko's doAsync (org.jetbrains.anko:anko-commons is not served): runs the block on a
// background executor, as Anko did; an exception in the block is printed, not thrown.
package org.jetbrains.anko

import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor = Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())

fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = executor.submit<Unit> {
    try {
        task()
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
