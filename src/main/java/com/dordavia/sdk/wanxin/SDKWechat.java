/*
 * The channel's WeChat component over the WeChat open SDK, registered under the WechatAPPID of
 * PyzSDK's init parameters. Sign-in sends an auth request and each share a message to the scene
 * given; WeChat answers at the app's wxapi.WXEntryActivity, which hands the outcome to PyzSDK's
 * IWechatListener. A request that cannot be sent (WeChat absent, or not the signed WeChat app) is
 * reported to that listener at once. A captured image goes to WeChat as a FileProvider URI that it
 * is granted to read.
 */
package com.dordavia.sdk.wanxin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dordavia.sdk.IWechat;
import com.dordavia.sdk.IWechatListener;
import com.dordavia.sdk.PyzSDK;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public final class SDKWechat implements IWechat {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final int THUMB_SIZE = 120;

    private final Activity activity;
    private final IWXAPI api;

    public SDKWechat(Activity activity) {
        this.activity = activity;
        String appId = PyzSDK.getInstance().getSDKParams().getString("WechatAPPID");
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
    }

    @Override
    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    @Override
    public void signIn() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        send(req);
    }

    @Override
    public void shareCapture(int wxScene, String imgPath) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(imgPath));
        activity.grantUriPermission(WECHAT_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        WXImageObject image = new WXImageObject();
        image.imagePath = uri.toString();
        share(wxScene, new WXMediaMessage(image));
    }

    @Override
    public void shareText(int wxScene, String text) {
        WXMediaMessage message = new WXMediaMessage(new WXTextObject(text));
        message.description = text;
        share(wxScene, message);
    }

    @Override
    public void shareWebpage(int wxScene, String imgPath, String webUrl, String title) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(webUrl));
        message.title = title;
        Bitmap image = imgPath == null ? null : BitmapFactory.decodeFile(imgPath);
        if (image != null) {
            message.setThumbImage(Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true));
        }
        share(wxScene, message);
    }

    @Override
    public void release() {
        api.detach();
    }

    private void share(int wxScene, WXMediaMessage message) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        req.scene = wxScene;
        send(req);
    }

    /** Sends req to WeChat; one it refuses is reported to the listener as WeChat would. */
    private void send(BaseReq req) {
        IWechatListener listener = PyzSDK.getInstance().getWechatListener();
        if (api.sendReq(req) || listener == null) {
            return;
        }
        if (req instanceof SendAuth.Req) {
            listener.onWechatAuthResult(BaseResp.ErrCode.ERR_SENT_FAILED, "WeChat is not available");
        } else {
            listener.onWeChatShare();
        }
    }
}
