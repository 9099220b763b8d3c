/*
 * A do-nothing IProjectBehavior: every cloud-game hook is empty, every yes/no query answers false,
 * the URL is an empty string and the device id is 0. A caller therefore sees cloud gaming as
 * absent, and a failed token login never opens the login GUI. No state is kept, so the methods may
 * be called in any order and any number of times.
 */
package com.mobile.game.core;

import android.app.Activity;

import com.talrivan.legend.IGameEngineBehavior;
import com.talrivan.legend.IProjectBehavior;
import com.talrivan.legend.commonlib.interfaces.ICallBack;
import com.talrivan.legend.gamedata.GameData;

public class CommonProjectBehavior implements IProjectBehavior {
    @Override
    public boolean useTokenLoginFailureIsOpenLoginGUI() {
        // Returning false means a failed token login does not bring up the login GUI through this
        // behavior.
        return false;
    }

    @Override
    public String getCloudGameUrl(GameData gameData) {
        return "";
    }

    @Override
    public void bindAIDLService(Activity activity) {
    }

    @Override
    public void unBindAIDLService(Activity activity) {

    }

    @Override
    public void showStartCloudGameView(Activity activity, boolean showDialog, String msg) {

    }

    @Override
    public boolean canShowCloudFloatingIcon() {
        return false;
    }

    @Override
    public void closeCloudGameDialog(Activity activity, GameData gameData) {

    }

    @Override
    public void showCloudGameFloatingIcon(Activity activity, GameData gameData, ICallBack callback) {

    }

    @Override
    public void showCloudGameResultMessage(Activity activity, String msg) {

    }

    @Override
    public void dismissCloudGameFloatingIcon() {

    }


    @Override
    public int getCloudDeviceId(GameData gameData) {
        // Zero is the only device id ever returned, whatever GameData is passed.
        return 0;
    }

    @Override
    public boolean isShowCloudGameFloatView() {
        return false;
    }

    @Override
    public void initCloudGameManager(Activity activity, IGameEngineBehavior behavior) {

    }
}
