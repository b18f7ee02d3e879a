/*
 * Sizes a view by the device's shorter side. Along one axis it fills the parent; along the other
 * it takes 60% of that side plus getDip(84f). Orientations other than portrait and landscape leave
 * the view unchanged.
 */
package com.taptap.sdk.moment.wrapper

import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.moment.model.Orientation

object ViewSizeUtils {
  @JvmStatic
  fun update(view: View?, orientation: Orientation) {
    if (view == null) return

    val deviceSize = DeviceUtils.getDeviceSize(view.context)
    val minSize = deviceSize[0].coerceAtMost(deviceSize[1])
    // A zero or unknown screen size leaves the layout untouched.
    if (minSize <= 0) return
    when (orientation) {
      Orientation.PORTRAIT -> {
        view.layoutParams.apply {
          width = ViewGroup.LayoutParams.MATCH_PARENT
          // On a 1080x2340 screen, minSize is 1080, so the height is 648 plus getDip(84f).
          // Reassigning layoutParams makes the view lay out again.
          height = (minSize * 0.6).toInt() + getDip(84f)
          view.layoutParams = this
        }
      }
      Orientation.LANDSCAPE -> {
        view.layoutParams.apply {
          width = (minSize * 0.6).toInt() + getDip(84f)
          height = ViewGroup.LayoutParams.MATCH_PARENT
          view.layoutParams = this
        }
      }
      else -> return
    }
  }
}
