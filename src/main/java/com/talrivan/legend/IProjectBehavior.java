/*
 * Project-specific hooks that PlatformSDK calls for cloud-game UI, the floating icon, device
 * lookup and login-failure policy. Each Activity argument is the activity that PlatformSDK last
 * received in init.
 */
package com.talrivan.legend;

import android.app.Activity;

import com.talrivan.legend.commonlib.interfaces.ICallBack;
import com.talrivan.legend.gamedata.GameData;

public interface IProjectBehavior {

    /**
     * PlatformSDK passes an ICallBack here that forwards a click on the icon to
     * IGameEngineBehavior.onClickCloudGameFloatingIconEvent.
     */
    void showCloudGameFloatingIcon(Activity activity, GameData gameData, ICallBack iCallBack);
    /**
     * 移除云游戏悬浮icon
     */
    void dismissCloudGameFloatingIcon();
    /**
     * 关闭云游戏弹窗
     */
    public void closeCloudGameDialog(Activity activity, GameData gameData);
    /**
     * 展示启动云游戏页面
     * boolean showDialog  是否显示启动dialog，不显示只播放loading动画
     * String msg          在非排队状态下改变文字
     */
    public void showStartCloudGameView(Activity activity, boolean showDialog,String msg);
    public String getCloudGameUrl(GameData gameData);
    /**
     * @explain 展示云游戏时长消息
     * @param activity
     * @param message
     */
    public void showCloudGameResultMessage(Activity activity,String message);
    /**
     * 初始化云游戏管理器
     *
     * @param gameEngineBehavior
     * @param activity
     */
    public void initCloudGameManager(Activity activity, IGameEngineBehavior gameEngineBehavior);
    public void bindAIDLService(Activity activity);
    public void unBindAIDLService(Activity activity);
    public int getCloudDeviceId(GameData gameData);
    public boolean canShowCloudFloatingIcon();
    public boolean isShowCloudGameFloatView();
    /**
     * PlatformSDK.useTokenLoginFailureIsOpenLoginGUI returns this result unchanged to the C++
     * layer.
     */
    public boolean useTokenLoginFailureIsOpenLoginGUI();
}
