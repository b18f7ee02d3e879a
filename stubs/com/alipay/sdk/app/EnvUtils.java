// Stand-in for the Alipay (China) SDK's EnvUtils (billing SDK, not rebuilt): online or sandbox Alipay.
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum { ONLINE, SANDBOX }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        // Only stored here; nothing reads it, while Alipay's setEnv switches payments to its
        // sandbox.
        EnvUtils.env = env;
    }
}
