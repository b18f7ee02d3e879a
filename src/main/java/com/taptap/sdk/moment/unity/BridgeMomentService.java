/*
 * Declares the calls a game engine can make into the moment feature through the engine bridge. The
 * interface and each method carry a string name in the bridge annotations, and each String
 * argument is tagged with the parameter name it binds to, so calls are matched by those names.
 */
package com.taptap.sdk.moment.unity;

import androidx.annotation.Keep;

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;
import com.taptap.sdk.kit.internal.enginebridge.IEngineBridgeService;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeMethod;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeParams;
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeService;

import org.json.JSONException;

@EngineBridgeService("BridgeMomentService")
@Keep
public interface BridgeMomentService extends IEngineBridgeService {

  @EngineBridgeMethod("setCallback")
  void setCallback(EngineBridgeCallback callback);

  @EngineBridgeMethod("openMoment")
  void openMoment();

  /**
   * The checked JSONException lets an implementation pass an org.json error back to the bridge
   * caller instead of handling it here; publish declares the same.
   */
  @EngineBridgeMethod("openScene")
  void openScene(@EngineBridgeParams("sceneId") String sceneId) throws JSONException;

  @EngineBridgeMethod("fetchNotification")
  void fetchNotification();

  @EngineBridgeMethod("close")
  void close();

  @EngineBridgeMethod("closeWithConfirmWindow")
  void closeWithConfirmWindow(
      @EngineBridgeParams("title") String title,
      @EngineBridgeParams("content") String content);

  @EngineBridgeMethod("publish")
  void publish(@EngineBridgeParams("publishMetaData") String publishMetaData) throws JSONException;
}
