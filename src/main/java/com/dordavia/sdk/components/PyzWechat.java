/*
 * Wraps an IWechat component, which init fetches from ComponentFactory as kind 3, behind a lazily
 * created singleton. Sign-in and the three share calls are passed straight through (a webpage as
 * IWechat takes it: no image, and no slot for the description), and isWXAppInstalled reports
 * false while no component is held. release hands cleanup to the component and then drops it.
 * After that every call does nothing until init runs again.
 */
package com.dordavia.sdk.components;

import com.dordavia.sdk.ComponentFactory;
import com.dordavia.sdk.IWechat;
import com.dordavia.sdk.PyzSDK;

public class PyzWechat {

    private static PyzWechat instance;

    private PyzWechat() {

    }

    private IWechat component;

    public static PyzWechat getInstance() {
        if (instance == null) {
            instance = new PyzWechat();
        }
        return instance;
    }

    public void init() {
        component = (IWechat) ComponentFactory.getInstance().initComponent(PyzSDK.TYPE_WECHAT);
    }
    public void signIn() {
        if (component == null) {
            return;
        }
        component.signIn();
    }

    public void shareText(int scene, String text) {
        if (component == null) {
            return;
        }
        component.shareText(scene, text);
    }

    public void shareCapture(int scene, String path) {
        if (component == null) {
            return;
        }
        component.shareCapture(scene, path);
    }

    public void shareWebpage(int scene, String url, String title, String desc) {
        if (component == null) {
            return;
        }
        component.shareWebpage(scene, null, url, title);
    }

    public boolean isWXAppInstalled() {
        if (component == null) {
            return false;
        }
        return component.isWXAppInstalled();
    }

    public void release() {
        if (component != null) {
            component.release();
            // Clearing the field keeps later calls from reaching a component that has already been
            // released.
            component = null;
        }
    }
}
