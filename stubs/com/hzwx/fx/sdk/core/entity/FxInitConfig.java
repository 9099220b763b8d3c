/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.FxInitConfig: the init options,
 * of which the plug-in reads none.
 */
package com.hzwx.fx.sdk.core.entity;

public class FxInitConfig {
}
