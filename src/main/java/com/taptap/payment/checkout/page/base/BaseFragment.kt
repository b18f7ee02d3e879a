/*
 * Base fragment whose view is the constructor's layout, inflated without attaching it to the
 * container, because the fragment manager adds the view itself.
 */
package com.taptap.payment.checkout.page.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class BaseFragment(private val layoutId: Int) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutId, container, false)
    }

}
