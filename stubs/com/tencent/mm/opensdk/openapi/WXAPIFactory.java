// Stand-in for the WeChat OpenSDK's WXAPIFactory and the WeChat app it talks to (billing SDK, not
// rebuilt). WeChat counts as installed when the package com.tencent.mm is (never, unless a test installs
// it). A PayReq is answered as WeChat answers: it starts the app's <package>.wxapi.WXPayEntryActivity
// with a PayResp carrying the request's prepayId and extData and the user-cancel code, as a payment
// that did not go through; only a test that sets `nextPayErrCode` gets another code (ERR_OK: paid).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {

    /** Test-only: the errCode of WeChat's next pay answer; afterwards ERR_USER_CANCEL again. */
    public static int nextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature and appId are ignored.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context);
    }

    private static final class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return appId != null && isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Only pay requests get an answer; WeChat would take other request types too.
            if (!(req instanceof PayReq) || !isWXAppInstalled()) {
                return false;
            }
            PayReq pay = (PayReq) req;
            int errCode = nextPayErrCode;
            nextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            String pkg = context.getPackageName();
            // No WeChat screen opens: the app's pay entry activity starts at once with the preset
            // answer.
            context.startActivity(new Intent()
                    .setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("_wxapi_command_type", pay.getType())
                    .putExtra("_wxapi_baseresp_errcode", errCode)
                    .putExtra("_wxapi_baseresp_errstr", errCode == BaseResp.ErrCode.ERR_OK ? null : "user cancel")
                    .putExtra("_wxapi_payresp_prepayid", pay.prepayId)
                    .putExtra("_wxapi_payresp_extdata", pay.extData));
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            // Only the command type is checked; the real OpenSDK also verifies that the intent
            // came from WeChat.
            if (intent.getIntExtra("_wxapi_command_type", 0) != 5) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_USER_CANCEL);
            resp.errStr = intent.getStringExtra("_wxapi_baseresp_errstr");
            resp.prepayId = intent.getStringExtra("_wxapi_payresp_prepayid");
            resp.extData = intent.getStringExtra("_wxapi_payresp_extdata");
            handler.onResp(resp);
            return true;
        }
    }
}
