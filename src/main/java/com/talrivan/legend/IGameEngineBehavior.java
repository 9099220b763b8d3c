/*
 * Callbacks from the platform layer into the game engine. PlatformSDK routes login,
 * account-switch, logout, exit and pay results here, and reads the engine's GameData through
 * getGameData.
 */
package com.talrivan.legend;

import com.talrivan.legend.gamedata.GameData;

public interface IGameEngineBehavior {
    void onLoginResult(String loginInfo);
    void onSwitchAccount(String switchInfo);
    void onLogout();
    void onExit();
    void onPayResult(int code, String msg, boolean success);
    void onWechatAuthResult(int successCode, String authCode);
    GameData getGameData();
    void onWeChatShare(boolean success);
    void onHTPToken(String token);
    void onHTPHeartBeat(int mt, byte[] buffer, int len, byte[] remainBuffer);
    void onStartCloudGame();
    void onClickCloudGameFloatingIconEvent();
}
