/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.FxFeedBackBean: a feedback form,
 * a type the plug-in accepts and never reads.
 */
package com.hzwx.fx.sdk.core.entity;

public class FxFeedBackBean {
}
