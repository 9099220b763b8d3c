/*
 * Holds the values of one login and serializes them to the JSON string handed to the game.
 */
package com.dordavia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult {
    /**
     * Every field starts as the empty string, so toString writes "" rather than null for anything
     * never set.
     */
    private String aid = "";         // 渠道分配给游戏的app id
    /**
     * sid and custom have getters but are left out of the toString JSON.
     */
    private String sid = "";
    private String uid = "";         // 渠道分配的登录用户ID
    private String name = "";        // 渠道分配的平台用户昵称 (一般用来显示)
    private String token = "";       // 服务器验证obinfo合法性的token
    private String custom = "";
    private String error = "";

    private String thirddata = "";

    public String getAid() {
        return aid;
    }

    public String getCustom() {
        return custom;
    }

    public String getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public String getSid() {
        return sid;
    }

    public String getThirddata() {
        return thirddata;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setThirddata(String thirddata) {
        this.thirddata = thirddata;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        JSONObject result = new JSONObject();
        try {
            // success is "1" exactly when uid is non-empty; the other fields are copied as they
            // are.
            result.put("success",   uid.isEmpty() ? "0" : "1");
            result.put("userId",    uid);           // sdk用户id
            result.put("appId",     aid);           // app id
            result.put("userName",  name);          // 用户昵称
            result.put("userToken", token);         // 渠道提供的用户token
            // Reads the "PLAT" entry of the SDK parameters, so PyzSDK.init must have run before
            // this is serialized.
            result.put("platformName", PyzSDK.getInstance().getSDKParams().getString("PLAT"));
            result.put("error", error);
            result.put("thirddata", thirddata);
        } catch (JSONException e) {
            // The error is only printed, and whatever keys were added before it are still
            // returned.
            e.printStackTrace();
        }
        return result.toString();
    }
}
