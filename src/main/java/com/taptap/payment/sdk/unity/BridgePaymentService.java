/*
 * Results of product retrieval, purchase and restore go back through an EngineBridgeCallback,
 * while initSDK and finishTransaction give the engine no answer. @Keep stops shrinking tools from
 * removing or renaming the interface.
 */
package com.taptap.payment.sdk.unity;

import android.app.Activity;

import androidx.annotation.Keep;

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;
import com.taptap.sdk.kit.internal.enginebridge.IEngineBridgeService;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeMethod;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeParams;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeService;

/**
 * The quoted names are what the engine side calls. The Activity is the engine's current one.
 */
@EngineBridgeService("BridgePaymentService")
@Keep
public interface BridgePaymentService extends IEngineBridgeService {

  /**
   * Receives configJson as a raw JSON string for the implementation to parse.
   */
  @EngineBridgeMethod("initSDK")
  void initSDK(
      Activity activity,
      @EngineBridgeParams("clientId") String clientId,
      @EngineBridgeParams("clientToken") String clientToken,
      @EngineBridgeParams("configJson") String configJson);

  /**
   * Product ids arrive as a Java array, not a list.
   */
  @EngineBridgeMethod("retrieveProducts")
  void retrieveProducts(
      @EngineBridgeParams("productIds") String[] productIds, EngineBridgeCallback callback);

  /**
   * Takes the current Activity along with the product id; the outcome arrives through callback.
   */
  @EngineBridgeMethod("purchase")
  void purchase(
      Activity activity,
      @EngineBridgeParams("productId") String productId,
      @EngineBridgeParams("obfuscatedAccountId") String obfuscatedAccountId,
      EngineBridgeCallback callback);

  @EngineBridgeMethod("restorePurchase")
  void restorePurchase(EngineBridgeCallback callback);

  /**
   * Takes only a transaction id and no callback, so the engine gets no confirmation.
   */
  @EngineBridgeMethod("finishTransaction")
  void finishTransaction(@EngineBridgeParams("transactionId") String transactionId);
}
