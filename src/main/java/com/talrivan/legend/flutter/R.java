package com.talrivan.legend.flutter;

public final class R {

  private R() {}
}
