/*
 * Receives every result the channel layer reports: a code and its message (for logins, the JSON
 * that LoginResult writes).
 */
package com.dordavia.sdk;

public interface IPyzSDKListener {
    void onResult(SDKCode code, String message);
}
