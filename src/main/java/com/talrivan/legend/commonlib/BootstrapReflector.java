/*
 * Static hooks with empty bodies: the checks report false, the ABI query returns null, and the
 * void methods do nothing.
 */
package com.talrivan.legend.commonlib;

public class BootstrapReflector {
    public static void InitNativeLibBeforeUnityPlay(String path, boolean verify) {}
    public static boolean check_newapk(String path) { return false; }
    public static String get_arch_abi() { return null; }
    public static void use_data_dir(String path) {}
    public static boolean isAvailable() { return false; }
}
