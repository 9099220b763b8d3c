/*
 * Application for the Wanxin channel. It copies BuildConfig flags into AppUtil, runs the parent
 * onCreate, then installs the project behavior and data provider that PlatformSDK depends on.
 */
package com.talrivan.legend;

import com.talrivan.legend.commonlib.utils.AppUtil;
import com.mobile.game.core.CommonProjectBehavior;
import com.mobile.game.core.LocalProvider;
import com.dordavia.sdk.wanxin.WanxinApplication;

public class LegendWanxinApplication extends WanxinApplication {
    @Override
    public void onCreate() {
        // These are assigned before super.onCreate, so they already hold their values while the
        // parent's startup runs.
        AppUtil.useYidun = BuildConfig.useYidun;
        AppUtil.useLocalSo = BuildConfig.useLocalSo;
        AppUtil.splashImageStr = BuildConfig.splashImageStr;
        AppUtil.applicationID = BuildConfig.APPLICATION_ID;
        super.onCreate();
        PlatformSDK.projectBehavior = new CommonProjectBehavior();
        PlatformSDK.dataProvider = new LocalProvider(this);
    }
}
