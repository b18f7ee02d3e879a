/*
 * Builds the client descriptor for notice requests and fetches notice info with it through
 * TapMomentApi. The API's Result is returned unchanged.
 */
package com.taptap.sdk.moment.wrapper

import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.moment.TapMomentApi
import com.taptap.sdk.moment.TapMomentInternal
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import java.util.Locale

class NoticeUtils private constructor() {
  companion object {
    // Client descriptor sent along with notice requests.
    internal fun buildXua(): String {
      // Region CN maps to itkMoments, and every other region maps to itkMomentsIntl.
      val host =
        when (TapMomentInternal.getRegionType()) {
          RegionType.CN -> "itkMoments"
          else -> "itkMomentsIntl"
        }

      var xua = "V=1"
      xua += "&PN=$host"
      xua += "&VN_CODE=410090000"
      xua += "&VN=4.10.9"
      // These are read from the default locale on each call, so an en_US device gives
      // LANG=en&LOC=US.
      xua += "&LANG=${Locale.getDefault().language}"
      xua += "&LOC=${Locale.getDefault().country}"

      return xua
    }

    suspend fun getNoticeInfo(clientId: String): Result<NoticeInfo> {
      return TapMomentApi.getNoticeInfo(clientId, buildXua())
    }
  }
}
