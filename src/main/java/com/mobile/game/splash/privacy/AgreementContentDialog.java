/*
 * Shows one bundled agreement page, read as UTF-8 text from the app's assets, in a modal card
 * dialog with a close button at the top right. The constructor builds the view tree and then calls
 * loadDocument, which puts either a locked-down WebView or a tap-to-retry message into the content
 * column. The WebView stays on the page: every subresource request gets an empty response, and
 * only in-page anchor links may navigate. show sizes and dims the window from the activity's
 * visible frame. dismiss and every reload release the current WebView first.
 */
package com.mobile.game.splash.privacy;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.legend.commonlib.utils.NavigationBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Full in-package document reader. The WebView blocks all subresources. */
public final class AgreementContentDialog extends Dialog {
    /**
     * Base URL for the loaded HTML; isDocumentAnchor lets a link navigate only when both the
     * current and target URLs have exactly this base.
     */
    private static final String ORIGIN = "https://agreement.invalid/";

    /**
     * Allowlist of asset names; readDocument rejects any other name, and areDocumentsAvailable
     * checks all three.
     */
    private static final String[] DOCUMENTS = {
            "protocol.html", "privacy.html", "thirdSDK.html",
    };

    private final Activity activity;
    private final String document;
    private final Runnable onBack;
    private final LinearLayout content;
    /**
     * Non-null only while a page is loaded; releaseWebView destroys it and sets it back to null.
     */
    private WebView webView;

    public AgreementContentDialog(Activity activity, String document, Runnable onBack) {
        super(activity);
        // Must run before setContentView below, or the window feature request would fail.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity = activity;
        this.document = document;
        this.onBack = onBack;
        // Neither back nor an outside tap closes the dialog, so the onBack runnable is the
        // caller's only exit path.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(2), dp(12), dp(12));
        FrameLayout scrim = new FrameLayout(activity);
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(dp(20));
        scrim.setBackground(card);
        // Clips the WebView to the card's 20dp rounded corners.
        scrim.setClipToOutline(true);
        scrim.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout root = new FrameLayout(activity);
        // The card fills the window apart from 32dp side margins.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        cardLp.leftMargin = dp(32);
        cardLp.rightMargin = dp(32);
        root.addView(scrim, cardLp);

        ImageButton close = new ImageButton(activity);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setContentDescription("关闭协议全文");
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setPadding(dp(5.6f), dp(8.8f), dp(5.6f), dp(8.8f));

        // The pressed state is added before the empty state set, because the empty set matches
        // every state and the first matching entry wins.
        StateListDrawable closeIcon = new StateListDrawable();
        int closeDrawableId = activity.getResources().getIdentifier(
                "launcher_privacy_close", "drawable", activity.getPackageName());
        int closePressedDrawableId = activity.getResources().getIdentifier(
                "launcher_privacy_close_pressed", "drawable", activity.getPackageName());
        closeIcon.addState(new int[]{android.R.attr.state_pressed},
                activity.getResources().getDrawable(closePressedDrawableId));
        closeIcon.addState(new int[]{}, activity.getResources().getDrawable(closeDrawableId));
        close.setImageDrawable(closeIcon);
        // The dialog does not dismiss itself; closing is left to onBack.
        close.setOnClickListener(v -> onBack.run());

        FrameLayout.LayoutParams closeLp =
                new FrameLayout.LayoutParams(dp(32), dp(48), Gravity.TOP | Gravity.RIGHT);
        closeLp.topMargin = dp(4);
        closeLp.rightMargin = dp(4);
        root.addView(close, closeLp);
        setContentView(root);
        // Runs after setContentView so that content is already in the window when the first page
        // or fallback is added.
        loadDocument();
    }

    /**
     * Reads every document in full and returns true only if each one exists, can be read and is
     * not blank.
     */
    public static boolean areDocumentsAvailable(Context context) {
        try {
            for (String name : DOCUMENTS) readDocument(context, name);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    private static String readDocument(Context context, String name) throws IOException {
        // A null or unlisted name fails here with an IOException before any asset is opened.
        if (!DOCUMENTS[0].equals(name) && !DOCUMENTS[1].equals(name)
                && !DOCUMENTS[2].equals(name)) throw new IOException("Unknown agreement");
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at end of stream.
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            String html = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // Text that is only whitespace counts as missing, so callers show the retry fallback
            // instead of a blank page.
            if (html.trim().isEmpty()) throw new IOException("Empty agreement");
            return html;
        }
    }

    /**
     * Used both at construction and as the retry action, so it first clears whatever sits at index
     * 0; content never holds more than one child.
     */
    private void loadDocument() {
        releaseWebView();
        if (content.getChildCount() > 0) content.removeViewAt(0);
        try {
            String html = readDocument(activity, document);
            webView = new WebView(activity);
            WebSettings settings = webView.getSettings();
            // With scripts, file and content access, storage and network all turned off, the page
            // can only render its own markup.
            settings.setJavaScriptEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setBlockNetworkLoads(true);
            settings.setBlockNetworkImage(true);
            settings.setDomStorageEnabled(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView follow a jump within the current page; any
                    // other link is cancelled and a toast is shown.
                    if (isDocumentAnchor(view.getUrl(), url)) return false;
                    Toast.makeText(activity, "当前仅支持阅读包内协议，外部链接暂不打开", Toast.LENGTH_SHORT).show();
                    return true;
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The request-based overload hands off to the string one, so both paths apply
                    // the same anchor rule.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Every subresource gets a fresh empty body, so images, stylesheets or scripts
                    // the HTML refers to never load.
                    return blockedResource();
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return blockedResource();
                }
            });
            // Height 0 with weight 1 makes the view fill the column's remaining height.
            content.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            // Loading under ORIGIN makes view.getUrl() start with ORIGIN, which is what
            // isDocumentAnchor compares against.
            webView.loadDataWithBaseURL(ORIGIN, html, "text/html", "UTF-8", null);
        } catch (IOException | RuntimeException exception) {
            releaseWebView();
            if (content.getChildCount() > 0) content.removeViewAt(0);
            TextView fallback = new TextView(activity);
            fallback.setText("协议暂时无法读取，请点击重试");
            fallback.setTextSize(18f);
            fallback.setTextColor(Color.parseColor("#245BC0"));
            fallback.setGravity(Gravity.CENTER);
            fallback.setOnClickListener(v -> loadDocument());
            content.addView(fallback, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
    }

    static boolean isDocumentAnchor(String currentUrl, String targetUrl) {
        if (currentUrl == null || targetUrl == null || !targetUrl.contains("#")) return false;
        String currentBase = currentUrl.split("#", 2)[0];
        String targetBase = targetUrl.split("#", 2)[0];
        return ORIGIN.equals(currentBase) && currentBase.equals(targetBase);
    }

    private static WebResourceResponse blockedResource() {
        // A new stream on each call, since a response stream is consumed once it is read.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    @Override public void show() {
        Window window = getWindow();
        // With no window the dialog is not shown at all.
        if (window == null) return;
        // The window is shown without focus while NavigationBar.hide is applied, and only then
        // made focusable.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        NavigationBar.hide(window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        Rect viewport = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(viewport);
        int width = viewport.width(), height = viewport.height();
        // An empty visible frame falls back to the full display size.
        if (width <= 0 || height <= 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
            height = activity.getResources().getDisplayMetrics().heightPixels;
        }
        // A transparent window background leaves only the rounded card visible over a 35% dim.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.35f;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // Landscape example: width 2400, height 1080, density 3 gives min(2400, 1800 + 192) = 1992
        // wide and round(864.0) = 864 tall; in portrait the full width is used.
        int cardWidth = width > height ? Math.min(width, Math.round(width * 0.75f) + dp(64)) : width;
        window.setLayout(cardWidth, Math.round(height * 0.80f));
    }

    private int dp(float value) {
        // Example: 5.6f at density 2.75 is 15.4, which rounds to 15 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Keep the document dialog itself immersive.
        if (hasFocus) NavigationBar.hide(getWindow());
    }

    /**
     * Left empty so the back key never closes the document; only the close button does.
     */
    @Override public void onBackPressed() {}
    /**
     * The WebView is released before the window goes away.
     */
    @Override public void dismiss() { releaseWebView(); super.dismiss(); }

    private void releaseWebView() {
        if (webView == null) return;
        webView.stopLoading();
        // Detached from its parent before destroy, so the layout no longer holds a destroyed view.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        webView = null;
    }

}
