/*
 * Checks when TapTapCheckOut.Builder.build() returns a checkout: only after startGame() and only
 * when params were set. The pre-init case has to run first, because after startGame() the SDK
 * stays initialised for the rest of the test.
 */
package com.taptap.payment.checkout

import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.core.startGame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a JVM of its own (one per test class): the SDK is not started yet, as in a game's fresh process. */
@RunWith(RobolectricTestRunner::class)
class TapTapCheckOutBuildTest {

    @Test
    fun buildIsNullBeforeInitAndWithoutParams() {
        assertNull(TapTapCheckOut.Builder().params(checkoutParams(null)).build())

        startGame()
        assertNull(TapTapCheckOut.Builder().build())
        assertNotNull(TapTapCheckOut.Builder().params(checkoutParams(null)).build())
    }
}
