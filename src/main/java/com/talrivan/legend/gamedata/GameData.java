/*
 * Base holder for launch parameters, starting from empty or default values that subclasses fill in
 * their own init. The base init does nothing, so a plain GameData keeps these defaults. Getters
 * return fields directly, and the launch login result can be taken only once.
 */
package com.talrivan.legend.gamedata;

import android.content.Intent;

public class GameData {
    protected String accountInfo = "";
    protected String stPoint = "";
    protected String agentId = "";
    protected String wxAppId = "";
    protected boolean isEmulator = false;
    protected String cloudApi = "";
    /**
     * Stays -1 until a subclass parses a value.
     */
    protected int cloudDeviceId = -1;

    protected int tid = 0;
    protected boolean supportCloudGame = false;
    protected int packageIndex = 0;
    protected String gameGroupDir = "";
    protected String cookieStr = "";
    protected String deviceId = "";

    /**
     * Null until a subclass sets it, and cleared again by takeLaunchSdkLoginResult.
     */
    protected String launchSdkLoginResult;

    protected String productKey = "";
    protected String productCode = "";
    protected String appId = "";
    public String takeLaunchSdkLoginResult() {
        // One-shot read: the first call returns the stored value and clears it, so a second call
        // returns null.
        String result = launchSdkLoginResult;
        launchSdkLoginResult = null;
        return result;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public String getStPoint() {
        return stPoint;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public String getGameGroupDir() {
        return gameGroupDir;
    }
    public String getCookieStr() {
        return cookieStr;
    }
    public int getCloudDeviceId() {
        return cloudDeviceId;
    }
    public String getCloudApi() {
        return cloudApi;
    }
    public int getPackageIndex() {
        return packageIndex;
    }

    public int getTid() {
        return tid;
    }
    public boolean isSupportCloudGame() {
        return supportCloudGame;
    }

    // Only sets the id when none is present yet
    public void setWxAppId(String wxAppId) {
        // For example, after init stored "wx1", setWxAppId("wx2") leaves "wx1", while a null or
        // empty id is replaced.
        if (this.wxAppId == null || this.wxAppId.isEmpty()) {
            this.wxAppId = wxAppId;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }
    public boolean isEmulator() {
        return isEmulator;
    }
    public String getProductKey() {
        return productKey;
    }
    public String getProductCode() {
        return productCode;
    }
    public String getAppId() {
        return appId;
    }

    public void init(Intent data){};
}
