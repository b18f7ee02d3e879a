/*
 * Base activity that routes its base context through TapLocalizeUtil.wrapperContext before
 * attachment and sets the constructor's layout in onCreate.
 */
package com.taptap.payment.checkout.page.base

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

open class BaseActivity(private var layoutId: Int) : AppCompatActivity() {

    companion object {
        const val NO_LAYOUT_ID = -1
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With NO_LAYOUT_ID, no content view is set here.
        if (layoutId != NO_LAYOUT_ID) {
            setContentView(layoutId)
        }
    }

}
