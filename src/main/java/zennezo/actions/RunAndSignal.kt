/*
 * Runs an action, stores its result in a shared reference, then counts down a latch so that a
 * thread waiting on it can read the result.
 */
package zennezo.actions

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class RunAndSignal(
    private val result: AtomicReference<Any?>,
    private val action: () -> Any?,
    private val latch: CountDownLatch
) : () -> Unit {
    override fun invoke() {
        result.set(action.invoke())
        // The latch is released only after the set, and if the action throws it is never counted
        // down.
        latch.countDown()
    }
}
