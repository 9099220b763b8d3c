package com.talrivan.legend.plugin;

public final class R {
    private R() {}
}
