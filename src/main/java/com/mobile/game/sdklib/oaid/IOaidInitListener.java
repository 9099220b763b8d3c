/*
 * One OAID backend, for one MSA SDK generation: loadJniLibs prepares the SDK once, and
 * callFromReflect asks it for the OAID, which arrives later through the listener.
 */
package com.mobile.game.sdklib.oaid;

import android.content.Context;

public interface IOaidInitListener {
    void loadJniLibs(Context context);

    void callFromReflect(Context context, OaidHelper.OaidListener oaidListener);
}
