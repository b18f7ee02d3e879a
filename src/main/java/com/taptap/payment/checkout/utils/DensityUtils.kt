/*
 * dpToPx uses the system display density, not a context's: 10dp at density 3 gives 30px.
 */
package com.taptap.payment.checkout.utils

import android.content.Context
import android.content.res.Resources

object DensityUtils {

    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
