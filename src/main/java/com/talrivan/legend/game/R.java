package com.talrivan.legend.game;

public final class R {
  private R() {}
}
