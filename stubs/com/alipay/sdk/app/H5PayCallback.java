// Stand-in for the Alipay (China) SDK's H5PayCallback (billing SDK, not rebuilt).
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

public interface H5PayCallback {
    void onPayResult(H5PayResultModel result);
}
