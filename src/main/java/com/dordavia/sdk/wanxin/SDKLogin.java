/*
 * Turns the account payload WXinSDK returns after login into the JSON login result string that the
 * rest of the SDK reads.
 */
package com.dordavia.sdk.wanxin;

import com.dordavia.sdk.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

final class SDKLogin {

    private SDKLogin() {
    }

    /**
     * Takes either a JSONObject or anything whose String.valueOf form parses as JSON; unparsable
     * text throws JSONException. For example, {"authorize_code":"abc","user_id":"7"} gives uid
     * "7", name "", token "abc" and success "1".
     */
    static String fromAccount(Object payload) throws JSONException {
        JSONObject account =
                payload instanceof JSONObject
                        ? (JSONObject) payload
                        : new JSONObject(String.valueOf(payload));
        Object candidate = account.opt("authorize_code");
        // The code must be a non-blank String. A number, null, missing key or all-space value
        // throws IllegalArgumentException instead of producing a login with no token.
        if (!(candidate instanceof String) || ((String) candidate).trim().isEmpty()) {
            throw new IllegalArgumentException("Missing authorization code");
        }
        String code = (String) candidate;

        LoginResult result = new LoginResult();
        result.setUid(account.optString("user_id", ""));
        result.setName(account.optString("user_name", ""));
        result.setToken(code);
        // A String payload is kept word for word; a JSONObject is serialized again.
        result.setThirddata(payload instanceof String ? (String) payload : account.toString());
        result.setAid(account.optString("xx_game_id"));

        // LoginResult.toString must yield JSON, or this parse throws JSONException.
        return new JSONObject(result.toString()).put("success", "1").toString();
    }
}
