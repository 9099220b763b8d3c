/*
 * Keeps one FlutterEngine in FlutterEngineCache under kFlutterEngineId so the whole app shares it.
 * buildFlutterEngine creates it once, and only after privacy consent. getCachedEngine and
 * hasCachedEngine read that cache entry, and destroyFlutterEngine tears the engine down so that a
 * later build creates a new one.
 */
package com.mobile.game.flutter;

import android.content.Context;

import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore;
import com.talrivan.legend.commonlib.privacy.StartupTiming;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterUtil {
    public static final String kFlutterEngineId = "legend_engine_id";

    public static void buildFlutterEngine(Context context) {
        if (!PrivacyConsentStore.hasConsent(context)) {
            // Without stored consent no engine is created; callers must record consent before
            // building.
            throw new IllegalStateException("Privacy consent is required before creating Flutter");
        }
        // Calling it again is harmless: an engine already cached is reused and no new engine is
        // created.
        if (FlutterEngineCache.getInstance().get(kFlutterEngineId) == null) {
            // The two timing marks surround only the engine constructor, not the cache insert.
            StartupTiming.mark("flutter.engine_create_begin");
            FlutterEngine flutterEngine = new FlutterEngine(context);
            StartupTiming.mark("flutter.engine_create_end");
            FlutterEngineCache.getInstance().put(kFlutterEngineId, flutterEngine);
        }
    }

    public static FlutterEngine getCachedEngine() {
        return FlutterEngineCache.getInstance().get(kFlutterEngineId);
    }

    public static void destroyFlutterEngine() {
        FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get(kFlutterEngineId);
        if (flutterEngine != null) {
            flutterEngine.destroy();
            FlutterEngineCache.getInstance().remove(kFlutterEngineId);
            // clear() empties the whole cache, so engines stored under other ids are dropped too.
            FlutterEngineCache.getInstance().clear();
        }
    }

    public static boolean hasCachedEngine() {
        return FlutterEngineCache.getInstance().get(kFlutterEngineId) != null;
    }
}
