/*
 * Hosts the Cocos2d-x game as an Android activity that also serves as the delegate's engine-state
 * provider. onCreate reads launch parameters from the intent into an STGameData and builds a
 * GameActivityDelegate around a LegendGameEngineBehavior that shares that data. It then loads the
 * audio, codec and game native libraries before the base activity's onCreate runs. Every
 * lifecycle, result and configuration callback then goes to the delegate as well as the base
 * class, and readiness for engine events is read from the GL surface's renderer.
 */
package com.talrivan.legend.game.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talrivan.legend.commonlib.permission.PermissionUtil;
import com.talrivan.legend.commonlib.utils.AppUtil;
import com.talrivan.legend.commonlib.utils.DeviceUtil;
import com.talrivan.legend.commonlib.utils.LogUtil;
import com.talrivan.legend.delegate.GameActivityDelegate;
import com.talrivan.legend.delegate.GameEngineStateProvider;
import com.talrivan.legend.game.common.LegendGameEngineBehavior;
import com.talrivan.legend.gamedata.STGameData;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fmod.FMOD;

public class LegendGameActivity  extends Cocos2dxActivity implements GameEngineStateProvider {
    private static final String TAG = "LegendGameActivity";

    /**
     * Created with the activity and filled in onCreate; the same instance backs the engine
     * behavior, so both see identical launch data.
     */
    private final STGameData gameData = new STGameData();
    private GameActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        DeviceUtil.setWebViewUserAgent(getApplicationContext());
        // Must run before the library loading below, because the network branch loads from the
        // soPath parsed here.
        gameData.init(getIntent());
        delegate = new GameActivityDelegate(this, new LegendGameEngineBehavior(gameData), this);


        // Load failures are only logged, never rethrown, so onCreate goes on to super.onCreate and
        // the delegate even when a library is missing.
        try {

            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
            System.loadLibrary("amr-codec");

            // The local branch resolves the game library by name from the app's own libraries,
            // while System.load needs the absolute file path carried in the launch JSON.
            if (AppUtil.useLocalSo) {
                LogUtil.print(TAG, "------> load local so");
                System.loadLibrary("cocos2dcpp");
            } else {
                LogUtil.print(TAG, "------> load network so");
                LogUtil.print(TAG, "load so path = " + gameData.getSoPath());
                System.load(gameData.getSoPath());
            }
        } catch (UnsatisfiedLinkError err) {
            LogUtil.print(TAG, "Load So UnsatisfiedLinkError");
            LogUtil.printExceptionInfo(err);
        } catch (Exception ex) {
            LogUtil.print(TAG, "Load So Failure");
            LogUtil.printExceptionInfo(ex);
        }

        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);
        // FMOD starts only after the base activity and delegate are created; onDestroy closes it
        // after the delegate and before the base class, the reverse of this order.
        FMOD.init(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        delegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        delegate.onRestart();

    }
    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        FMOD.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        delegate.onWindowFocusChanged(hasFocus);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down events are reported as unhandled and are never passed to the base class.
        return false;

    }
    @Override
    public void onBackPressed() {
        // When the delegate claims the back press it consumes it and the default back behavior is
        // skipped.
        if (delegate.handlesBackPressed()) {
            delegate.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        delegate.onNewIntent(intent);
    }

    @Override
    public boolean isGameEngineReadyForEvents() {
        // Short-circuits through each link, so it stays false until the GL surface and its
        // renderer exist and the renderer reports native initialization complete.
        return getGLSurfaceView() != null
                && getGLSurfaceView().getCocos2dxRenderer() != null
                && getGLSurfaceView().getCocos2dxRenderer().isNativeInitCompleted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //权限申请回调
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil sees the result before the delegate does.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        delegate.onActivityResult(requestCode, resultCode, data);
    }
}
