/*
 * Starts the game application in a fixed order around the WXFX base class. The consent deferral is
 * put in place before super.onCreate, and the remaining ApplicationStartup steps run only after
 * the base class has set itself up.
 */
package com.dordavia.sdk.wanxin;

import com.mobile.game.ApplicationStartup;
import com.wx.fx.core.application.WXFXSDKApplication;

public class WanxinApplication extends WXFXSDKApplication {

    @Override
    public void onCreate() {
        // 在用户隐私同意前推迟游戏 SDK 初始化
        ApplicationStartup.beforeCreate(this);
        ApplicationStartup.deferGameSdkUntilConsent(this);
        super.onCreate();
        // Runs after super.onCreate, so the base application has already finished its own setup
        // when game startup continues.
        ApplicationStartup.initialize(this);
        ApplicationStartup.registerThirdSDK(this);
        ApplicationStartup.finishCreate(this);
    }
}
