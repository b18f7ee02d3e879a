// Stand-in for the Alipay (China) SDK's PayTask (billing SDK, not rebuilt). A payment answers
// resultStatus 6001 (the user cancelled), as a payment that did not go through; only a test that sets
// `nextResultStatus` gets another status (9000 paid, 6002 network error, ...).
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.alipay.sdk.util.H5PayResultModel;
import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Test-only: the resultStatus of the next payment; afterwards 6001 again. */
    public static String nextResultStatus = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks while Alipay shows the payment, then gives resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        // Returns at once with no cashier screen, unlike Alipay, which blocks, so it must run off
        // the main thread; orderInfo and isShowPayLoading are ignored.
        String status = takeResultStatus();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", memo(status));
        return result;
    }

    /**
     * Takes over the H5 cashier pages of Alipay (hosts under alipay.com) and answers through the
     * callback; any other URL is left to the caller (false).
     */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, final H5PayCallback callback) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        final H5PayResultModel model = new H5PayResultModel(takeResultStatus());
        new Handler(Looper.getMainLooper()).post(() -> callback.onPayResult(model));
        return true;
    }

    private static String takeResultStatus() {
        String status = nextResultStatus;
        nextResultStatus = "6001";
        return status;
    }

    private static String memo(String status) {
        switch (status) {
            case "6001": return "用户中途取消";
            case "6002": return "网络连接出错";
            default: return "";
        }
    }
}
