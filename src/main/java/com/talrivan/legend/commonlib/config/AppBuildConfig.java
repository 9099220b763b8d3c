/*
 * Holds mutable public static build settings. Every key or params string defaults to empty, the
 * channel to "0" and gameInfoId to "13", and the splash screen is not hidden.
 */
package com.talrivan.legend.commonlib.config;

public class AppBuildConfig {

    public static boolean hiddenSplashScreen = false;

    public static String umengKey = "";
    public static String umengChannel = "0";

    public static String openInstallKey = "";

    public static String baiduParams = "";

    public static String gameInfoId = "13";

    public static String kuaishouParams = "";

    public static String bytedanceParams = "";

    public static String dmpParams = "";

    public static String ucParams = "";
}
