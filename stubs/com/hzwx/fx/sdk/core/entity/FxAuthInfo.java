/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.FxAuthInfo: the account the
 * plug-in signed in, which the aggregator turns into its login payload. The real aggregator also
 * trades the app, game and channel ids set here with its server; this stand-in has no server and
 * reads only the token, user id and account.
 */
package com.hzwx.fx.sdk.core.entity;

public class FxAuthInfo {
    private final String token;
    private final String userId;
    private final String account;
    private String appKey, extInfo, channel, gameId, gameSecret, imei, oaid;

    public FxAuthInfo(String token, String userId, String account) {
        this.token = token;
        this.userId = userId;
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccount() {
        return account;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setGameSecret(String gameSecret) {
        this.gameSecret = gameSecret;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }
}
