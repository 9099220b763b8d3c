/*
 * Chooses one OAID backend from the version reported by SDKSupportHelper.supportOaidVersion and
 * keeps it in the static listener, which later OAID requests go through. loadJniLibs must run
 * before callFromReflect; otherwise the request is logged and dropped. Each result is cached in
 * currentOaid so getOAID can answer synchronously. It falls back to "unknown" before any result
 * arrives or when the result is empty.
 */
package com.mobile.game.sdklib.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.talrivan.legend.commonlib.utils.LogUtil;
import com.mobile.game.sdklib.utils.SDKLogPrinter;
import com.mobile.game.sdklib.utils.SDKSupportHelper;

public class OaidHelper {
    private static IOaidInitListener listener;
    /**
     * Starts as "unknown" and is overwritten by every callback, even with "" or null; getOAID maps
     * those back to "unknown".
     */
    private static String currentOaid = "unknown";

    private OaidHelper() {
    }

    public static void loadJniLibs(Context context) {
        OaidVersion oaidVersion = SDKSupportHelper.supportOaidVersion();
        switch (oaidVersion) {
            case V_113:
                listener = new OaidInit113Version();
                SDKLogPrinter.print("OaidHelper---------------use oaid version: " + oaidVersion);
                break;
            case V_125:
                listener = new OaidInit125Version();
                SDKLogPrinter.print("OaidHelper---------------use oaid version: " + oaidVersion);
                break;
            case V_210:
                listener = new OaidInit210Version();
                SDKLogPrinter.print("OaidHelper---------------use oaid version: " + oaidVersion);
                break;
            default:
                LogUtil.printExceptionInfo("xmb-sdk", "OaidHelper--------------- ",
                        new IllegalArgumentException("oaid sdk not implementation or version not support"));
                break;
        }
        // For an unsupported version nothing new is assigned, so a listener set by an earlier call
        // stays in place and is loaded again.
        if (listener != null) {
            listener.loadJniLibs(context);
        }
    }

    public static void callFromReflect(Context context, OaidListener oaidListener) {
        if (listener == null) {
            SDKLogPrinter.print("OaidHelper---------------listener is null");
            return;
        }
        listener.callFromReflect(context, (oaid)->{
            currentOaid = oaid;
            if (oaidListener != null) {
                oaidListener.onOaidResult(oaid);
            }
        });
    }

    public static String getOAID() {
        return TextUtils.isEmpty(currentOaid) ? "unknown" : currentOaid;
    }

    public interface OaidListener {
        void onOaidResult(String oaid);
    }
}
