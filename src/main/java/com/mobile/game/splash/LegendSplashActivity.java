/*
 * Shows a full-screen splash image, collects agreement to the privacy terms through dialogs, and
 * then routes to the main game screen exactly once. When consent is already stored, onCreate skips
 * the dialogs and goes straight to continueStartup. Otherwise the splash view's pre-draw listener
 * sizes and shows the consent dialog once a landscape size is known. A ConsentFlow tracks whether
 * a document is open and whether the reminder text is showing, and that state survives recreation
 * through the saved bundle. The flags destroyed, hasNavigated and startupScheduled guard every
 * later callback, so late clicks or layouts after navigation do nothing.
 */
package com.mobile.game.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrivan.legend.commonlib.manager.LegendActivityManager;
import com.talrivan.legend.commonlib.privacy.GameSdkConversion;
import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore;
import com.talrivan.legend.commonlib.privacy.StartupTiming;
import com.talrivan.legend.commonlib.serice.LegendRouterUtil;
import com.talrivan.legend.commonlib.utils.AppUtil;
import com.talrivan.legend.commonlib.utils.NavigationBar;
import com.mobile.game.splash.privacy.AgreementConsentDialog;
import com.mobile.game.splash.privacy.AgreementContentDialog;
import com.mobile.game.splash.privacy.ConsentFlow;
import com.smarx.notchlib.NotchScreenManager;

public class LegendSplashActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout splashView;
    private AgreementConsentDialog consentDialog;
    private AgreementContentDialog contentDialog;
    private ConsentFlow consentFlow;
    private int consentWidth;
    private int consentHeight;
    private boolean destroyed;
    private boolean hasNavigated;
    private boolean startupScheduled;
    private boolean waitingForSdkSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LegendActivityManager.getInstance().addActivity(this);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        // When a launcher intent reaches an activity that is not the root of its task, this copy
        // finishes instead of stacking a second splash on the running task. Because it returns
        // early, consentFlow and splashView stay null, and later callbacks check for that.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }
        consentFlow = new ConsentFlow(
                savedInstanceState != null && savedInstanceState.getBoolean("privacy.guided"),
                savedInstanceState != null && savedInstanceState.getBoolean("privacy.reminder"),
                savedInstanceState == null ? null : savedInstanceState.getString("privacy.document"));
        // A restored true value makes continueStartup wait for onActivityResult instead of routing
        // at once.
        waitingForSdkSplash = savedInstanceState != null
                && savedInstanceState.getBoolean("privacy.waitingForSdkSplash");

        showLocalSplash();
        // With stored consent, startup proceeds without any dialog; otherwise the pre-draw
        // listener drives the consent UI.
        if (PrivacyConsentStore.hasConsent(this)) {
            StartupTiming.mark("splash.cached_consent");
            GameSdkConversion.startAfterConsent(this);
            continueStartup();
        }
    }

    private void showLocalSplash() {
        // The drawable is looked up by name at run time from AppUtil.splashImageStr rather than
        // through a generated R constant.
        int resourceId = getResources().getIdentifier(
                getPackageName() + ":drawable/" + AppUtil.splashImageStr, null, null);
        ImageView splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        splashImage.setImageResource(resourceId);

        splashView = new FrameLayout(this);
        splashView.addView(splashImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(splashView);
        NavigationBar.hide(getWindow());
        // The listener runs before every frame, so the consent layout is re-checked whenever the
        // view's size changes.
        splashView.getViewTreeObserver().addOnPreDrawListener(consentLayoutListener);
    }

    private final ViewTreeObserver.OnPreDrawListener consentLayoutListener = () -> {
        refreshConsentLayout(splashView.getWidth(), splashView.getHeight());
        return true;
    };

    private void refreshConsentLayout(int width, int height) {
        // Only landscape sizes (width greater than height, with a positive height) are accepted.
        // An unchanged size returns early, so a 1920x1080 view builds the dialog on the first
        // pre-draw and ignores every later frame of the same size.
        if (destroyed || isFinishing() || hasNavigated || startupScheduled
                || consentFlow == null || width <= height || height <= 0
                || (width == consentWidth && height == consentHeight)) {
            return;
        }
        consentWidth = width;
        consentHeight = height;
        Log.i("PrivacyLayout", "host=" + width + "x" + height);
        dismissDialogs();
        showConsent();
    }

    private void showConsent() {
        if (destroyed || isFinishing() || hasNavigated || consentWidth <= consentHeight) return;
        // When the consent dialog is already up and no document is open, only its text mode is
        // updated rather than rebuilding the window.
        if (consentFlow.getDocument() == null && consentDialog != null && consentDialog.isShowing()) {
            consentDialog.setReminder(consentFlow.isReminder());
            return;
        }
        dismissDialogs();
        if (consentFlow.getDocument() != null) {
            // Closing a document clears it from the flow and calls showConsent again, which brings
            // back the consent dialog.
            contentDialog = new AgreementContentDialog(this, consentFlow.getDocument(), () -> {
                consentFlow.closeDocument();
                showConsent();
            });
            contentDialog.show();
            return;
        }
        consentDialog = new AgreementConsentDialog(this, consentWidth, consentHeight,
                consentFlow.isReminder(), new AgreementConsentDialog.Listener() {
                    @Override
                    public void onReject() {
                        consentFlow.reject();
                        showConsent();
                    }

                    @Override
                    public void onAgree() {
                        // Re-checks the lifecycle flags because the click can arrive after
                        // navigation or destruction. consentFlow.beginAgreement may also refuse,
                        // and then the click is ignored.
                        if (destroyed || hasNavigated || isFinishing() || startupScheduled
                                || !consentFlow.beginAgreement(SystemClock.elapsedRealtime())) return;
                        StartupTiming.begin("agree_clicked");
                        if (!AgreementContentDialog.areDocumentsAvailable(LegendSplashActivity.this)) {
                            Toast.makeText(LegendSplashActivity.this,
                                    "协议暂时无法读取，请重试或重新安装游戏", Toast.LENGTH_LONG).show();
                            return;
                        }
                        StartupTiming.mark("agreements.checked");
                        // Consent is recorded before the SDK starts. If saving fails, the dialog
                        // stays open for another try.
                        if (!PrivacyConsentStore.saveConsent(LegendSplashActivity.this)) {
                            Toast.makeText(LegendSplashActivity.this,
                                    "同意记录保存失败，请重试", Toast.LENGTH_LONG).show();
                            return;
                        }
                        StartupTiming.mark("consent.saved");
                        GameSdkConversion.startAfterConsent(LegendSplashActivity.this);
                        dismissDialogs();
                        StartupTiming.mark("dialog.dismiss_requested");
                        continueStartup();
                    }

                    @Override
                    public void onRead(String name) {
                        consentFlow.openDocument(name);
                        showConsent();
                    }

                    @Override
                    public void onExit() {
                        exitGame();
                    }
                });
        consentDialog.show();
    }

    private void continueStartup() {
        // Re-reads stored consent so routing never happens without it. startupScheduled makes
        // repeat calls, for example from onCreate and onAgree, do nothing.
        if (startupScheduled || destroyed || isFinishing() || !PrivacyConsentStore.hasConsent(this)) return;
        startupScheduled = true;
        // When the manifest names an SDK splash, it runs first and navigation is deferred to
        // onActivityResult with request code 1.
        Class<?> sdkSplash = waitingForSdkSplash ? null : getSdkSplashClass();
        if (sdkSplash != null) {
            waitingForSdkSplash = true;
            startActivityForResult(new Intent(this, sdkSplash), 1);
        }
        if (waitingForSdkSplash) return;
        startMainActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && waitingForSdkSplash) {
            waitingForSdkSplash = false;
            startMainActivity();
        }
    }

    private void startMainActivity() {
        // hasNavigated is set before routing, so a second call from onActivityResult or
        // continueStartup cannot start the main screen twice.
        if (hasNavigated || destroyed || isFinishing() || isDestroyed()
                || !PrivacyConsentStore.hasConsent(this)) return;
        hasNavigated = true;
        handler.removeCallbacksAndMessages(null);
        StartupTiming.mark("main.route_begin");
        LegendRouterUtil.getRouter().startLegendMainActivity(this);
        StartupTiming.mark("main.route_returned");
        LegendActivityManager.getInstance().finishActivity(this);
    }

    private void exitGame() {
        // Setting hasNavigated first stops any pending consent callbacks. The activities are
        // finished before the process is killed.
        hasNavigated = true;
        handler.removeCallbacksAndMessages(null);
        dismissDialogs();
        finishAffinity();
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the navigation bar again whenever focus returns, for instance after a dialog
        // closes.
        if (hasFocus) NavigationBar.hide(getWindow());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when onCreate finished early and never built the flow.
        if (consentFlow == null) return;
        outState.putBoolean("privacy.guided", consentFlow.wasGuided());
        outState.putBoolean("privacy.reminder", consentFlow.isReminder());
        outState.putString("privacy.document", consentFlow.getDocument());
        outState.putBoolean("privacy.waitingForSdkSplash", waitingForSdkSplash);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resetting the stored size forces refreshConsentLayout to rebuild the dialog on the next
        // pre-draw for the new dimensions. After consent, the dialog is not reopened.
        if (consentFlow != null && !PrivacyConsentStore.hasConsent(this)) {
            consentWidth = 0;
            consentHeight = 0;
            dismissDialogs();
            splashView.requestLayout();
        }
    }

    @Override
    public void onBackPressed() {
        // 忽略系统返回键。
    }

    private void dismissDialogs() {
        if (contentDialog != null) {
            contentDialog.dismiss();
            contentDialog = null;
        }
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so dialog or listener callbacks that arrive during teardown return early.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        dismissDialogs();
        if (splashView != null) {
            // Removes the pre-draw listener so it cannot call refreshConsentLayout on a torn-down
            // activity.
            splashView.getViewTreeObserver().removeOnPreDrawListener(consentLayoutListener);
            splashView.animate().cancel();
            splashView = null;
        }
        super.onDestroy();
    }


    /**
     * Reads the "splashClass" meta-data entry and loads that class. A leading dot is prefixed with
     * the package name, so ".Foo" becomes "<package>.Foo". A missing or empty entry, or any lookup
     * or loading failure, yields null.
     */
    private Class<?> getSdkSplashClass() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData == null ? null : info.metaData.getString("splashClass");
            if (className == null || className.isEmpty()) return null;
            if (className.startsWith(".")) {
                className = getApplicationInfo().packageName + className;
            }
            return Class.forName(className);
        } catch (Exception e) {
            return null;
        }
    }


}
