// Stand-in for the Alipay (China) SDK's H5PayResultModel (billing SDK, not rebuilt): an H5 payment's outcome.
package com.alipay.sdk.util;

public class H5PayResultModel {

    private final String resultCode;

    public H5PayResultModel(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultCode() {
        return resultCode;
    }
}
