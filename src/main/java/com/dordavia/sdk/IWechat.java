/*
 * WeChat install check, sign-in, the three kinds of sharing, and release.
 */
package com.dordavia.sdk;

public interface IWechat {
    boolean isWXAppInstalled();

    void signIn();

    void shareCapture(int wxScene, String imgPath);

    void shareText(int wxScene, String text);

    void shareWebpage(int wxScene, String imgPath, String webUrl, String title);

    void release();
}
