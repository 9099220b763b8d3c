/*
 * Stand-in for FMOD's Java helper org.fmod.FMOD, which can't be had here. The real init keeps the
 * context for FMOD's native audio library (which reads assets and audio settings through it) and
 * close lets it go; the native library here is an empty stand-in, so the context is only kept.
 */
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {
    private static Context gContext;

    public static void init(Context context) {
        gContext = context;
        Log.i("fmod", "FMOD.init");
    }

    public static void close() {
        gContext = null;
        Log.i("fmod", "FMOD.close");
    }
}
