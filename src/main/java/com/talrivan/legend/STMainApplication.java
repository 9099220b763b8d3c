/*
 * Default Application class. It copies BuildConfig flags into AppUtil, runs BaseApplication's
 * onCreate, records the instance, then installs the project behavior and data provider that
 * PlatformSDK depends on.
 */
package com.talrivan.legend;

import com.talrivan.legend.commonlib.utils.AppUtil;
import com.mobile.game.BaseApplication;
import com.mobile.game.core.CommonProjectBehavior;
import com.mobile.game.core.LocalProvider;

public class STMainApplication extends BaseApplication {
    @Override
    public void onCreate() {
        AppUtil.useYidun = BuildConfig.useYidun;
        AppUtil.useLocalSo = BuildConfig.useLocalSo;
        AppUtil.splashImageStr = BuildConfig.splashImageStr;
        AppUtil.applicationID = BuildConfig.APPLICATION_ID;
        super.onCreate();
        // The instance is assigned only after super.onCreate returns, so it is still unset while
        // the parent's startup runs.
        instance = this;
        PlatformSDK.projectBehavior = new CommonProjectBehavior();
        PlatformSDK.dataProvider = new LocalProvider(this);
    }
}
