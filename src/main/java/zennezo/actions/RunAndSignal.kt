package zennezo.actions

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class RunAndSignal(
    private val result: Ref.ObjectRef<Any?>,
    private val action: () -> Any?,
    private val latch: CountDownLatch
) : () -> Unit {
    override fun invoke() {
        // The result is stored before countDown, so a thread waiting on the latch sees it.
        result.element = action.invoke()
        latch.countDown()
    }
}
