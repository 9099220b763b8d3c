/*
 * Stand-in for the Flutter engine's FlutterFragment (io.flutter.embedding.android), which can't be
 * had here. It is a real androidx Fragment on an engine taken from FlutterEngineCache, and it shows
 * a plain view where the Flutter UI would draw (no Dart UI exists in this build).
 *
 * As the real fragment does: on attach it takes the cached engine (an IllegalStateException if
 * the id holds none) and calls configureFlutterEngine on a host activity that is a
 * FlutterEngineConfigurator; on detach it calls cleanUpFlutterEngine, and with
 * destroyEngineWithFragment(true) it destroys the engine and removes it from the cache. The
 * host's FlutterUiDisplayListener hears onFlutterUiDisplayed once the resumed fragment's view has
 * been posted to while Dart runs (the stand-in's first frame), and onFlutterUiNoLongerDisplayed
 * when the fragment stops. With shouldDelayFirstAndroidViewDraw(true) the view is not drawn
 * before that first frame. Back presses go to Dart as "popRoute" on "flutter/navigation"; if no
 * Dart handler is there, or Dart sends "SystemNavigator.pop" on "flutter/platform", the activity's
 * back handling runs (for a plain activity: it finishes). With handleDeeplinking(true) a new
 * intent's link goes to Dart as "pushRoute"; trim levels from TRIM_MEMORY_RUNNING_LOW go to Dart
 * as "memoryPressure" on "flutter/system". onPostResume and onUserLeaveHint reach nothing here:
 * in the real engine they go to activity-aware plugins, and this build has none.
 */
package io.flutter.embedding.android;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterFragment extends Fragment {
    static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";
    static final String ARG_DESTROY_ENGINE_WITH_FRAGMENT = "destroy_engine_with_fragment";
    static final String ARG_FLUTTERVIEW_TRANSPARENCY_MODE = "flutterview_transparency_mode";
    static final String ARG_HANDLE_DEEPLINKING = "handle_deeplinking";
    static final String ARG_SHOULD_DELAY_FIRST_ANDROID_VIEW_DRAW = "should_delay_first_android_view_draw";

    static final String NAVIGATION_CHANNEL = "flutter/navigation";
    static final String PLATFORM_CHANNEL = "flutter/platform";
    static final String SYSTEM_CHANNEL = "flutter/system";

    private FlutterEngine flutterEngine;
    private View flutterView;
    private boolean uiDisplayed;

    public FlutterFragment() {
        setArguments(new Bundle());
    }

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(FlutterFragment.class, engineId);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String engineId = requireArguments().getString(ARG_CACHED_ENGINE_ID);
        FlutterEngine engine = FlutterEngineCache.getInstance().get(engineId);
        if (engine == null) {
            throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + engineId + "'");
        }
        flutterEngine = engine;
        engine.getDartExecutor().setMessageHandler(PLATFORM_CHANNEL, this::onPlatformCall);
        if (getActivity() instanceof FlutterEngineConfigurator) {
            ((FlutterEngineConfigurator) getActivity()).configureFlutterEngine(engine);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(requireContext());
        view.setId(View.generateViewId());
        boolean opaque = TransparencyMode.valueOf(requireArguments().getString(
                ARG_FLUTTERVIEW_TRANSPARENCY_MODE, TransparencyMode.transparent.name())) == TransparencyMode.opaque;
        view.setBackgroundColor(opaque ? Color.WHITE : Color.TRANSPARENT);
        if (requireArguments().getBoolean(ARG_SHOULD_DELAY_FIRST_ANDROID_VIEW_DRAW)) {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (uiDisplayed) {
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return uiDisplayed;
                }
            });
        }
        flutterView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = flutterView;
        if (view != null) view.post(this::showFirstFrame);
    }

    private void showFirstFrame() {
        if (uiDisplayed || !isResumed() || flutterEngine == null || !flutterEngine.getDartExecutor().isExecutingDart()) {
            return;
        }
        uiDisplayed = true;
        if (flutterView != null) flutterView.invalidate();
        if (getActivity() instanceof FlutterUiDisplayListener) {
            ((FlutterUiDisplayListener) getActivity()).onFlutterUiDisplayed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (uiDisplayed) {
            uiDisplayed = false;
            if (getActivity() instanceof FlutterUiDisplayListener) {
                ((FlutterUiDisplayListener) getActivity()).onFlutterUiNoLongerDisplayed();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        flutterView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FlutterEngine engine = flutterEngine;
        if (engine == null) return;
        engine.getDartExecutor().setMessageHandler(PLATFORM_CHANNEL, null);
        if (getActivity() instanceof FlutterEngineConfigurator) {
            ((FlutterEngineConfigurator) getActivity()).cleanUpFlutterEngine(engine);
        }
        if (requireArguments().getBoolean(ARG_DESTROY_ENGINE_WITH_FRAGMENT)) {
            engine.destroy();
            FlutterEngineCache.getInstance().remove(requireArguments().getString(ARG_CACHED_ENGINE_ID));
        }
        flutterEngine = null;
    }

    /** Nothing answers to it here (see the header). */
    public void onPostResume() {
    }

    /** Nothing answers to it here (see the header). */
    public void onUserLeaveHint() {
    }

    public void onNewIntent(Intent intent) {
        Uri link = intent.getData();
        if (flutterEngine == null || link == null || !requireArguments().getBoolean(ARG_HANDLE_DEEPLINKING)) {
            return;
        }
        String route = link.getPath() == null || link.getPath().isEmpty() ? "/" : link.getPath();
        if (link.getQuery() != null) route += "?" + link.getQuery();
        if (link.getFragment() != null) route += "#" + link.getFragment();
        flutterEngine.getDartExecutor().sendToDart(NAVIGATION_CHANNEL, new MethodCall("pushRoute", route), null);
    }

    public void onTrimMemory(int level) {
        if (flutterEngine != null && level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            flutterEngine.getDartExecutor().sendToDart(SYSTEM_CHANNEL, new MethodCall("memoryPressure", null), null);
        }
    }

    public void onBackPressed() {
        if (flutterEngine == null) return;
        flutterEngine.getDartExecutor().sendToDart(NAVIGATION_CHANNEL, new MethodCall("popRoute", null), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
                // No Dart navigator took it: nothing to pop inside Flutter.
                popSystemNavigator();
            }
        });
    }

    private void onPlatformCall(MethodCall call, MethodChannel.Result result) {
        if ("SystemNavigator.pop".equals(call.method)) {
            popSystemNavigator();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void popSystemNavigator() {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.getOnBackPressedDispatcher().onBackPressed();
    }

    public static class CachedEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> fragmentClass;
        private final String engineId;
        private boolean destroyEngineWithFragment = false;
        private boolean handleDeeplinking = false;
        private TransparencyMode transparencyMode = TransparencyMode.transparent;
        private boolean shouldDelayFirstAndroidViewDraw = false;

        protected CachedEngineFragmentBuilder(Class<? extends FlutterFragment> fragmentClass, String engineId) {
            this.fragmentClass = fragmentClass;
            this.engineId = engineId;
        }

        public CachedEngineFragmentBuilder destroyEngineWithFragment(boolean destroyEngineWithFragment) {
            this.destroyEngineWithFragment = destroyEngineWithFragment;
            return this;
        }

        public CachedEngineFragmentBuilder handleDeeplinking(Boolean handleDeeplinking) {
            this.handleDeeplinking = Boolean.TRUE.equals(handleDeeplinking);
            return this;
        }

        public CachedEngineFragmentBuilder transparencyMode(TransparencyMode transparencyMode) {
            this.transparencyMode = transparencyMode;
            return this;
        }

        public CachedEngineFragmentBuilder shouldDelayFirstAndroidViewDraw(boolean shouldDelayFirstAndroidViewDraw) {
            this.shouldDelayFirstAndroidViewDraw = shouldDelayFirstAndroidViewDraw;
            return this;
        }

        protected Bundle createArgs() {
            Bundle args = new Bundle();
            args.putString(ARG_CACHED_ENGINE_ID, engineId);
            args.putBoolean(ARG_DESTROY_ENGINE_WITH_FRAGMENT, destroyEngineWithFragment);
            args.putBoolean(ARG_HANDLE_DEEPLINKING, handleDeeplinking);
            args.putString(ARG_FLUTTERVIEW_TRANSPARENCY_MODE, transparencyMode.name());
            args.putBoolean(ARG_SHOULD_DELAY_FIRST_ANDROID_VIEW_DRAW, shouldDelayFirstAndroidViewDraw);
            return args;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            try {
                T fragment = (T) fragmentClass.getDeclaredConstructor().newInstance();
                fragment.setArguments(createArgs());
                return fragment;
            } catch (Exception e) {
                throw new RuntimeException("Could not instantiate FlutterFragment subclass (" + fragmentClass.getName() + ")", e);
            }
        }
    }
}
