/*
 * Holds launch parameters read from intent extras plus a JSON string extra named jsonData. Plain
 * extras are copied directly, and the JSON fields use opt lookups with defaults, so a missing key
 * never fails. An unparseable jsonData is logged and rethrown as a RuntimeException. The product
 * fields declared here hide the base-class fields of the same name, and the overridden getters
 * return these.
 */
package com.talrivan.legend.gamedata;

import android.content.Intent;

import com.talrivan.legend.commonlib.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DmsGameData extends GameData {
    private static final String TAG = "DmsGameData";
    protected String showVerName = "";
    protected String productKey = "";
    protected String productCode = "";
    protected int hookType = 0;

    @Override
    public void init(Intent data) {
        // A null intent leaves every field at its declared default.
        if (null == data) {
            return;
        }

        // getStringExtra yields null for an absent extra, so these can replace the empty-string
        // defaults with null.
        deviceId = data.getStringExtra("deviceId");
        isEmulator = data.getBooleanExtra("isEmulator", false);

        productCode = data.getStringExtra("productCode");
        productKey = data.getStringExtra("productKey");
        appId = data.getStringExtra("appId");

        try {
            String jsonData = data.getStringExtra("jsonData");
            JSONObject json = new JSONObject(jsonData);

            wxAppId = json.optString("wxAppId", "");
            agentId = json.optString("agentId", "");
            accountInfo = json.optString("accountInfo", "");
            stPoint = json.optString("stPoint", "");

            showVerName = json.optString("showVerName", "");
            hookType = json.optInt("hookType", 0);

            // Defaults to 0 here, so after a successful init an absent key yields 0 rather than
            // the base class's -1.
            cloudDeviceId = json.optInt("cloudDeviceId", 0);
            cloudApi = json.optString("cloudApi", "");
            gameGroupDir = json.optString("gameGroupDir", "");
            cookieStr = json.optString("cookie", "");
            packageIndex = json.optInt("packageIndex", 0);
            tid = json.optInt("tid", 0);
            supportCloudGame = json.optBoolean("serverSupportCloudGame", false);
        } catch (JSONException e) {
            LogUtil.print(TAG, "InitData Error :" + e);
            // Wrapping aborts init, so the summary log below is not reached.
            throw new RuntimeException(e);
        }
        LogUtil.print(TAG, this.toString());
    }

    public String getShowVerName() {
        return showVerName;
    }

    @Override
    public String getProductKey() {
        return productKey;
    }

    @Override
    public String getProductCode() {
        return productCode;
    }

    public int getHookType() {
        return hookType;
    }

    // Hides sensitive values from log output
    private static String mask(String value) {
        // Keeps null and empty values visible as such, e.g. "" stays "" while any non-empty value
        // such as "abc" becomes "***".
        return value == null || value.isEmpty() ? value : "***";
    }

    @Override
    public String toString() {
        // The account info is masked and shown under the label userInfo, and the cookie is not
        // included.
        return "DmsGameData{" +
                "showVerName='" + showVerName + '\'' +
                ", productKey='" + productKey + '\'' +
                ", productCode='" + productCode + '\'' +
                ", hookType=" + hookType +
                ", userInfo='" + mask(accountInfo) + '\'' +
                ", stPoint='" + stPoint + '\'' +
                ", agentId='" + agentId + '\'' +
                ", wxAppId='" + wxAppId + '\'' +
                ", isEmulator=" + isEmulator +
                ", cloudDeviceId=" + cloudDeviceId +
                ", deviceId=" + deviceId +
                "}";
    }
}
