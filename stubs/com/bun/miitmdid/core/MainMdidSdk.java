/*
 * Stand-in for the MSA OAID SDK's MainMdidSdk (com.bun.miitmdid.core), the class that marks the
 * SDK's 1.0.25 layout, which can't be had here. The app only checks by reflection that it is
 * present; the 1.0.25 work is MdidSdkHelper's.
 */
package com.bun.miitmdid.core;

public class MainMdidSdk {
}
