/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.PlatformPayParams: one payment
 * handed to the plug-in. This stand-in carries the order in the ext info JSON ({"ext_info":{...}})
 * and has no content object.
 */
package com.hzwx.fx.sdk.core.entity;

public class PlatformPayParams {
    private final String extInfo;
    private final String serverName;

    public PlatformPayParams(String extInfo, String serverName) {
        this.extInfo = extInfo;
        this.serverName = serverName;
    }

    public Object getContentObj() {
        return null;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public String getServerName() {
        return serverName;
    }
}
