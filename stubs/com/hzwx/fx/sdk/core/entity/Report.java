/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.Report: the kinds of role report
 * the aggregator passes to the plug-in.
 */
package com.hzwx.fx.sdk.core.entity;

public enum Report {
    CREATE_ROLE, ENTER_GAME, UPGRADE_LEVEL
}
