/*
 * Device values shared across the app. The OAID is pushed in by whoever learns it (the channel
 * SDK's device info, the OAID helper) and kept for the process; the WebView user agent is read
 * once by setWebViewUserAgent and kept likewise. The rest is read from the system on each call:
 * the Android id, the screen class, the build data, the signal level, the window brightness.
 */
package com.talrivan.legend.commonlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.webkit.WebSettings;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceUtil {
    private static volatile String oaid = "";
    private static volatile String webViewUserAgent;

    private DeviceUtil() {
    }

    public static void setOaid(String value) {
        oaid = value;
    }

    public static String getOaid() {
        return oaid;
    }

    /** Reads the system WebView's default user agent; without a WebView, the VM's http.agent. */
    public static void setWebViewUserAgent(Context context) {
        try {
            webViewUserAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            LogUtil.printExceptionInfo(e);
            webViewUserAgent = System.getProperty("http.agent", "");
        }
    }

    public static String getWebViewUserAgent() {
        return webViewUserAgent == null ? System.getProperty("http.agent", "") : webViewUserAgent;
    }

    /** The Android id, or "" when the system has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** "pad" on a large or extra-large screen, otherwise "phone". */
    public static String getDeviceType(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    /** The build's brand, manufacturer, model and Android version, as a JSON object. */
    public static String getDeviceData() {
        JSONObject data = new JSONObject();
        try {
            data.put("brand", Build.BRAND);
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("model", Build.MODEL);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("sdkInt", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            LogUtil.printExceptionInfo(e);
        }
        return data.toString();
    }

    /**
     * The active network's signal level from 0 (none) to 4: the Wi-Fi RSSI's level on Wi-Fi, the
     * cell signal's level otherwise.
     */
    @SuppressWarnings("deprecation")
    public static int getNetSignalLevel(Activity activity) {
        try {
            Context context = activity.getApplicationContext();
            int type = NetUtil.getNetType(context);
            if (type == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
            }
            if (type == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelephonyManager telephony =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                SignalStrength strength = telephony.getSignalStrength();
                return strength == null ? 0 : strength.getLevel();
            }
        } catch (Exception e) {
            LogUtil.printExceptionInfo(e);
        }
        return 0;
    }

    /** Sets this activity's window brightness, 0 to 1 (a negative value follows the system). */
    public static void setMobileBrightness(Activity activity, float brightness) {
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = brightness;
            activity.getWindow().setAttributes(params);
        });
    }

    /** This window's brightness, 0 to 1; while it follows the system, the system setting's. */
    public static float getMobileBrightness(Activity activity) {
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        if (brightness >= 0) {
            return brightness;
        }
        int system = Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
        return system / 255f;
    }

    /** Opens the URL (any scheme) with whichever app handles it; logged when none does. */
    public static void loadUrlWithScheme(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtil.printExceptionInfo(e);
        }
    }
}
