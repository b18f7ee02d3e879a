/*
 * Runs queued coroutine requests one at a time, with the state flow acting as the queue's run
 * signal. launchWithPageState wraps each block in a launcher, puts it on an unbounded channel and
 * sets LOADING. A collector on the state drains the queue while LOADING and sets COMPLETED once it
 * is empty, and from COMPLETED it starts loading again if items remain. A failing block sets
 * FAILED and puts its launcher back in the queue, so the queue stops until a later call sets
 * LOADING.
 */
package com.taptap.payment.braintree

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taptap.sdk.kit.internal.TapLogger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("LongLogTag")
internal class BraintreeWebActivityViewModel : ViewModel() {

    enum class PageState { LOADING, FAILED, COMPLETED }

    /**
     * Starts as COMPLETED, so the collector's first emission only checks the queue; as a
     * StateFlow, assigning the value it already holds emits nothing.
     */
    val pageState = MutableStateFlow(PageState.COMPLETED)
    val pageStateFlow: StateFlow<PageState> = pageState.asStateFlow()

    // 订单信息
    var token: String? = null
    var orderId:String? = null

    /**
     * Unlimited capacity means send never suspends; each item launches one request and returns its
     * job.
     */
    internal val channel = Channel<() -> Job?>(Channel.UNLIMITED)

    init {
        viewModelScope.launch(Dispatchers.Default) {
            // handle state
            pageState.collect { state ->
                when (state) {
                    // 发起请求，依次执行队列中的请求
                    PageState.LOADING -> {
                        // Runs queued requests one at a time; join waits for each job before
                        // taking the next. A failed request leaves FAILED, which ends the run.
                        while (!channel.isEmpty && pageState.value == PageState.LOADING) {
                            channel.tryReceive().getOrNull()?.invoke()?.join()
                        }
                        if (pageState.value == PageState.LOADING) sendPageState(PageState.COMPLETED)
                    }

                    // No action here: the re-queued launcher waits until a later
                    // launchWithPageState call sets LOADING.
                    PageState.FAILED -> {
                    }

                    // 收到完成请求事件
                    PageState.COMPLETED -> {
                        // 检查后续是否有请求尚未执行
                        if (!channel.isEmpty) {
                            sendPageState(PageState.LOADING)
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    fun launchWithPageState(
        context: CoroutineContext = EmptyCoroutineContext,
        scope: CoroutineScope = viewModelScope,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ) {
        // Declared before its real value so the lambda below can refer to itself and re-queue
        // itself on failure.
        var launcher: () -> Job? = { null }
        // 失败时标记 FAILED 并将请求重新放回队列
        launcher = {
            scope.launch(context, start) {
                try {
                    block()
                } catch (e: Throwable) {
                    TapLogger.loge("BraintreeWebActivityViewModel", "launchWithPageState error: $e")
                    // Joined, so the drain loop sees FAILED and the re-queued request once this job ends.
                    viewModelScope.launch {
                        sendPageState(PageState.FAILED)
                        channel.send(launcher)
                    }.join()
                }
            }
        }
        // Queues first and then sets LOADING, so the drain loop finds the item when it runs.
        viewModelScope.launch {
            channel.send(launcher)
            sendPageState(PageState.LOADING)
        }
    }

    /**
     * Every state change is written on the main dispatcher.
     */
    suspend fun sendPageState(state: PageState) {
        withContext(Dispatchers.Main) {
            pageState.value = state
        }
    }

}
