/*
 * Loads checkout payment items for the given params and exposes the result through pageState.
 * checkOut sets Loading, calls CheckOutNet.checkout on the IO dispatcher, and publishes Success or
 * Failed. On success it records the region id and copies the converted items into
 * savedRestoreData, so both reflect the latest successful response.
 */
package com.taptap.payment.checkout.page.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.CheckOutNet
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.convert.PaymentCheckOutResponseConvert
import com.taptap.payment.checkout.net.entity.PaymentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class CheckOutPageViewModel(private val checkOutParams: TapTapCheckOutParams?) : ViewModel() {

    sealed class UIState {
        class Success(val data: List<PaymentItem>) : UIState()
        class Failed(val error: Throwable) : UIState()
        object Loading : UIState()
    }

    /**
     * Ignores modelClass and always returns a CheckOutPageViewModel, so the unchecked cast holds
     * only when that class is requested.
     */
    class Factory(private val checkOutParams: TapTapCheckOutParams?) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CheckOutPageViewModel(checkOutParams) as T
        }
    }


    var pageState = MutableStateFlow<UIState>(UIState.Loading)

    private var currentRegionId: String? = null

    private fun getPaymentItemByCheckOutBean(checkoutBean: CheckoutBean): List<PaymentItem>? {
        return PaymentCheckOutResponseConvert.convert(checkoutBean).apply {
            saveRestoreData(this)
        }
    }

    fun checkOut() {
        pageState.value = UIState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            CheckOutNet.checkout(checkOutParams).onSuccess {
                // A null bean yields an empty Success list and leaves currentRegionId as it was.
                pageState.value = UIState.Success(
                    it?.let { bean ->
                        currentRegionId = bean.region.id
                        getPaymentItemByCheckOutBean(bean)
                    } ?: listOf())
            }.onFailure {
                pageState.value = UIState.Failed(it)
            }
        }
    }

    fun isSelectedSameRegion(regionId: String?): Boolean {
        // Two nulls compare equal, so before any successful load a null region id counts as the
        // same region.
        return currentRegionId == regionId
    }

    var savedRestoreData: MutableList<PaymentItem> = mutableListOf()

    fun saveRestoreData(data: List<PaymentItem>) {
        savedRestoreData.apply {
            clear()
            addAll(data)
        }
    }

}
