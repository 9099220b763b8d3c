/*
 * Where WeChat answers the app's requests (the application id plus .wxapi.WXEntryActivity): the
 * open SDK reads the answer from the intent, an auth result goes to PyzSDK's IWechatListener as
 * its error code with the auth code (or WeChat's error text), a share's answer as onWeChatShare,
 * and the activity closes.
 */
package com.talrivan.legend.wanxin.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dordavia.sdk.IWechatListener;
import com.dordavia.sdk.PyzSDK;
import com.dordavia.sdk.SDKConfigData;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A process that WeChat restarts has no PyzSDK parameters; reading the answer needs no app id.
        SDKConfigData params = PyzSDK.getInstance().getSDKParams();
        WXAPIFactory.createWXAPI(this, params == null ? null : params.getString("WechatAPPID"), true)
                .handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        IWechatListener listener = PyzSDK.getInstance().getWechatListener();
        if (listener == null) {
            return;
        }
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            listener.onWechatAuthResult(resp.errCode,
                    resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : resp.errStr);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            listener.onWeChatShare();
        }
    }
}
