/*
 * The channel's string settings: PLAT, the channel name that ComponentFactory reads from the
 * manifest, and the keys of PyzSDK's init JSON laid over it. A missing key reads as null.
 */
package com.dordavia.sdk;

import java.util.HashMap;
import java.util.Map;

public class SDKConfigData {
    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }
}
