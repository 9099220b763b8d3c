/*
 * Adapts game-engine callbacks to PlatformSDK by forwarding each one to the matching static
 * method. Most forwards sit in try/catch blocks that log the failure through logException and
 * return normally, so callers never see those exceptions; logout and exit are forwarded without
 * that guard. The STGameData it holds is the instance the activity parsed, and it supplies the
 * cloud-game parameters at call time.
 */
package com.talrivan.legend.game.common;

import com.talrivan.legend.IGameEngineBehavior;
import com.talrivan.legend.PlatformSDK;
import com.talrivan.legend.commonlib.utils.LogUtil;
import com.talrivan.legend.gamedata.GameData;
import com.talrivan.legend.gamedata.STGameData;

import org.json.JSONObject;

public class LegendGameEngineBehavior implements IGameEngineBehavior {

    private final STGameData gameData;

    public LegendGameEngineBehavior(STGameData gameData) {
        // Stored without copying, so values parsed by the activity's init are visible here.
        this.gameData = gameData;
    }

    @Override
    public GameData getGameData() { return gameData; }
    @Override
    public void onPayResult(int errCode, String extInfo, boolean success) {
        try {
            PlatformSDK.onChannelPayResult(errCode, extInfo);
        } catch (Exception e) {
            logException("onPayResult()", e);
        }
    }

    @Override
    public void onWeChatShare(boolean isSuccess) {
        try {
            PlatformSDK.onWeChatShare(isSuccess);
        } catch (Exception e) {
            logException("onWeChatShare()", e);
        }
    }

    @Override
    public void onWechatAuthResult(int code, String authCode) {
        try {
            PlatformSDK.onWechatAuthResult(code,authCode);
        } catch (Exception e) {
            logException("onWechatAuthResult()", e);
        }
    }

    @Override
    public void onHTPHeartBeat(int statusCode, byte[] data, int dataLen, byte[] extra) {
        try {
            PlatformSDK.onHTPHeartBeat(statusCode,data,dataLen,extra);
        } catch (Exception e) {
            logException("onWeChatShare()", e);
        }
    }

    @Override
    public void onHTPToken(String body) {
        try {
            PlatformSDK.onHTPToken(body);
        } catch (Exception e) {
            logException("onWeChatShare()", e);
        }
    }

    @Override
    public void onStartCloudGame() {
        try {
            // Reads the five fields when the call is made, so absent keys pass their defaults,
            // e.g. a cloudDeviceId missing from the launch JSON is passed as -1.
            PlatformSDK.onStartCloudGame(
                    gameData.getCloudDeviceId(),
                    gameData.getGameGroupDir(),
                    gameData.getCookieStr(),
                    gameData.getPackageIndex(),
                    gameData.getTid());
        } catch (Exception e) {
            logException("onStartCloudGame()", e);
        }
    }

    @Override
    public void onClickCloudGameFloatingIconEvent() {
        try {
            PlatformSDK.onClickCloudGameFloatingIcon();
        } catch (Exception e) {
            logException("onClickCloudGameFloatingIcon()", e);
        }
    }

    @Override
    public void onLoginResult(String json) {
        LogUtil.print("onLoginResult");
        try {
            // Parsing first means a malformed string throws here and the forward below is skipped;
            // on success the original string, not the parsed object, is passed on.
            JSONObject jsonObject = new JSONObject(json);
            String platformName = jsonObject.optString("platformName", "");
            PlatformSDK.onChannelLoginResult(json);
        } catch (Exception e) {
            logException("onLoginResult", e);
        }
    }

    @Override
    public void onSwitchAccount(String json) {
        LogUtil.print("STGameEngine", "onSwitchAccount");
        try {
            // Required fields; a missing one aborts the switch
            JSONObject jsonObject = new JSONObject(json);
            // getString throws JSONException when a key is absent, which jumps to the catch before
            // PlatformSDK is reached.
            String userId = jsonObject.getString("userId");
            String success = jsonObject.getString("success");
            String appId = jsonObject.getString("appId");
            String userName = jsonObject.getString("userName");
            String userToken = jsonObject.getString("userToken");
            String platformName = jsonObject.getString("platformName");
            String error = jsonObject.getString("error");


            PlatformSDK.onChannelSwitchAccountResult(json);
        } catch (Exception e) {
            logException("onLoginResult", e);
        }
    }

    @Override
    public void onLogout() {
        // Unguarded, unlike the methods above: an exception here propagates to the caller.
        PlatformSDK.onChannelLogout();
    }

    @Override
    public void onExit() {
        PlatformSDK.onChannelExit();
    }

    /**
     * Used for every caught exception whatever its kind, so the message prefix appears for any
     * failure in a guarded forward.
     */
    private void logException(String name, Exception e) {
        LogUtil.print("Cannot find Native method: " + name);
        LogUtil.print(e.toString());
    }

}
