/*
 * Shows the order a game follows: start the StubServer and publish its URL, build the Activity,
 * init the SDK, sign in through the LoginService from ServiceManager, then query products through
 * an IAP client. The query answer arrives by way of the main looper, so the test pumps it until
 * the listener sets done or 30 s pass, and then stops the server.
 */
package example

import android.app.Activity
import android.os.Looper
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.TapTapIAP
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The README's example: an Activity stands for the game; it starts the SDK against the stand-in server and asks
 * for two catalogue products (after signing the player in, as the product API needs) and one unknown id, printing what came back. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {

    /**
     * A separate Activity subclass plays the game's own activity.
     */
    class GameActivity : Activity()

    @Test
    fun run() {
        val server = StubServer()
        /**
         * The property carries the server's URL to the SDK's requests.
         */
        System.setProperty("tapsdk.base_url", server.start())
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        TapTapSdk.init(game, TapTapSdkOptions("example-client", "example-token", 1, enableLog = false))
        ServiceManager.getService(LoginService::class.java)!!.loginWithScopes(game, arrayOf("basic_info"),
            object : TapTapCallback<String> {
                override fun onSuccess(result: String) = println("signed in: $result")
                override fun onFail(exception: TapTapException) = println("sign-in failed: ${exception.message}")
            }, String::class.java)
        var done = false
        /**
         * Two catalogue ids and one unknown one, so the answer holds both a product list and an
         * unavailable list.
         */
        val products = listOf("coins_100", "coins_500", "no_such_product").map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("inapp").build()
        }
        TapTapIAP.newBuilder().build()!!.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(
                    result: TapPaymentResult,
                    productDetailsList: List<ProductDetails>?,
                    unavailableProductIds: List<String>?
                ) {
                    // debugMessage may be null and is then printed as empty.
                    println("result: ${result.responseCode} ${result.debugMessage ?: ""}")
                    productDetailsList?.forEach {
                        // Offer details may be absent, in which case the price prints as null.
                        println("product: ${it.productId} \"${it.name}\" ${it.oneTimePurchaseOfferDetails?.formatterPrice}")
                    }
                    println("unavailable: $unavailableProductIds")
                    done = true
                }
            })
        val deadline = System.currentTimeMillis() + 30_000
        /**
         * Pump the main looper every 20 ms until the listener sets done; after 30 s the loop stops
         * waiting without failing the run.
         */
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        server.stop()
    }
}
