package com.dordavia.sdk.wanxin;

public final class R {

    private R() {
    }
}
