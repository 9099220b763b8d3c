/*
 * Builds the game's launch parameters from intent extras and a JSON string extra named jsonData.
 * The launch SDK login fields are handed to LaunchLoginTicket.claim and then stripped from the
 * JSON, which is written back into the same intent. soPath, wxAppId, agentId and stPoint are read
 * as required keys, and the rest only when present. Any failure is logged and swallowed, so fields
 * keep whatever was set before it.
 */
package com.talrivan.legend.gamedata;

import android.content.Intent;

import com.talrivan.legend.commonlib.sdk.LaunchLoginTicket;
import com.talrivan.legend.commonlib.utils.LogUtil;

import org.json.JSONObject;

public class STGameData extends GameData {
    private static final String TAG = "STGameData";

    protected String soPath = "";

    @Override
    public void init(Intent data) {
        if (null == data) {
            return;
        }

        // 解析出soPath
        deviceId = data.getStringExtra("deviceId");
        isEmulator = data.getBooleanExtra("isEmulator", false);

        productCode = data.getStringExtra("productCode");
        productKey = data.getStringExtra("productKey");
        appId = data.getStringExtra("appId");

        try {
            String jsonData = data.getStringExtra("jsonData");
            JSONObject json = new JSONObject(jsonData);
            // optString returns "" for an absent key, so claim always receives three non-null
            // strings.
            launchSdkLoginResult = LaunchLoginTicket.claim(
                    json.optString("launchSdkLoginId"),
                    json.optString("launchSdkLoginChannel"),
                    json.optString("launchSdkLoginResult")
            );
            json.remove("launchSdkLoginId");
            json.remove("launchSdkLoginChannel");
            json.remove("launchSdkLoginResult");
            // Writes the stripped JSON back into the caller's intent, so later readers of that
            // intent's jsonData no longer find the three launch login keys.
            data.putExtra("jsonData", json.toString());

            // Required keys are read in order, and getString throws at the first missing one; e.g.
            // without agentId, soPath and wxAppId are set while stPoint and every optional field
            // keep their defaults.
            soPath = json.getString("soPath");
            wxAppId = json.getString("wxAppId");
            agentId = json.getString("agentId");
            stPoint = json.getString("stPoint");
            if (json.has("accountInfo")) {
                accountInfo = json.getString("accountInfo");
            }
            if (json.has("cloudDeviceId")) {
                cloudDeviceId = json.getInt("cloudDeviceId");
            }
            if (json.has("gameGroupDir")) {
                gameGroupDir = json.getString("gameGroupDir");

            }
            if (json.has("cookie")) {
                cookieStr = json.getString("cookie");
            }
            if (json.has("packageIndex")) {
                packageIndex = json.getInt("packageIndex");
            }
            if (json.has("tid")) {
                tid = json.getInt("tid");
            }
            if (json.has("serverSupportCloudGame")) {
                supportCloudGame = json.getBoolean("serverSupportCloudGame");
            }
            if (json.has("cloudApi")) {
                cloudApi = json.getString("cloudApi");
            }

        } catch (Exception e) {
            LogUtil.print(TAG, "InitData Error :" + e);
        }
        LogUtil.print(TAG, this.toString());
    }

    /**
     * Used by the activity as the absolute path for System.load when local libraries are not used.
     */
    public String getSoPath() {
        return soPath;
    }

    // Hides sensitive values from log output
    private static String mask(String value) {
        // Null and empty pass through unchanged, and any other value, e.g. "abc", becomes "***".
        return value == null || value.isEmpty() ? value : "***";
    }

    @Override
    public String toString() {
        // Both the account info and the cookie are masked, while the other values, including the
        // product key, print as they are.
        return "STGameData{" +
                "soPath='" + soPath + '\'' +
                ", accountInfo='" + mask(accountInfo) + '\'' +
                ", stPoint='" + stPoint + '\'' +
                ", agentId='" + agentId + '\'' +
                ", wxAppId='" + wxAppId + '\'' +
                ", isEmulator=" + isEmulator +
                ", cloudApi='" + cloudApi + '\'' +
                ", cloudDeviceId=" + cloudDeviceId +
                ", tid=" + tid +
                ", supportCloudGame=" + supportCloudGame +
                ", packageIndex=" + packageIndex +
                ", gameGroupDir='" + gameGroupDir + '\'' +
                ", cookieStr='" + mask(cookieStr) + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", productKey='" + productKey + '\'' +
                ", productCode='" + productCode + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
}
