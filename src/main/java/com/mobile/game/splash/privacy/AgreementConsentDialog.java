/*
 * Builds the non-cancelable consent panel shown over the splash, sized from the host viewport
 * passed in by the activity. It has two modes switched by setReminder: the guide text with
 * clickable document links and reject/agree buttons, and a shorter reminder with exit and
 * view-protocol buttons. Every choice is passed to the Listener, so the activity decides what
 * rejecting, agreeing, reading or exiting does. The button handlers read the current reminder
 * field at click time, so changing mode does not require rebinding them.
 */
package com.mobile.game.splash.privacy;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrivan.legend.commonlib.utils.NavigationBar;

public final class AgreementConsentDialog extends Dialog {
    public interface Listener {
        void onReject();

        void onAgree();

        void onRead(String document);

        void onExit();
    }

    /**
     * Kept for creating child views and reading display metrics and configuration.
     */
    private final Activity activity;
    private final Listener listener;
    /**
     * Display density, used to turn dp values into pixels.
     */
    private final float scale;
    private final TextView title;
    private final TextView body;
    private final ScrollView scroll;
    private final TextView left;
    private final TextView right;
    private final int panelWidth;
    private final int panelHeight;

    private boolean reminder;

    public AgreementConsentDialog(Activity activity, int viewportWidth, int viewportHeight,
            boolean reminder, Listener listener) {
        super(activity);
        this.activity = activity;
        this.reminder = reminder;
        this.listener = listener;
        scale = activity.getResources().getDisplayMetrics().density;
        // The panel keeps a 12dp margin on each side and is capped at 400x300dp. At scale 2 on
        // 1920x1080, this gives min(1872, 800) = 800 wide and min(1032, 600) = 600 high.
        panelWidth = Math.min(viewportWidth - unit(24), unit(400));
        panelHeight = Math.min(viewportHeight - unit(24), unit(300));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        // Together with the empty onBackPressed, this means only the buttons or links can close or
        // advance the dialog.
        setCancelable(false);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.WHITE);
        panel.setCornerRadius(8f * scale);
        container.setBackground(panel);

        title = text("", 14, "#000000");
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Math.round(10f * scale), 0, Math.round(10f * scale));
        container.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        body = text("", 14, "#000000");
        body.setLineSpacing(0f, 1f);
        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(body);
        // A zero height with weight 1 lets the scrolling body take the space left between the
        // title and the 55dp button row.
        container.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(Math.round(10f * scale), Math.round(10f * scale),
                Math.round(10f * scale), Math.round(5f * scale));
        left = text("", 14, "#6F6F6F");
        right = text("", 14, "#B3A16B");
        for (TextView button : new TextView[]{left, right}) {
            button.setGravity(Gravity.CENTER);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor(button == left ? "#F2F2F2" : "#373636"));
            shape.setCornerRadius(8f * scale);
            button.setBackground(shape);
            button.setFocusable(true);
        }
        left.setOnClickListener(view -> {
            if (this.reminder) listener.onExit();
            else listener.onReject();
        });
        right.setOnClickListener(view -> {
            if (this.reminder) listener.onRead("protocol.html");
            else listener.onAgree();
        });
        int rawButtonWidth = Math.round(150f * scale);
        // Each button is capped at half the panel minus 25dp. At scale 2, an 800px panel gives
        // min(300, 375) = 300, while a 452px panel shrinks the buttons to 201.
        int maxButtonWidth = (panelWidth - Math.round(25f * scale)) / 2;
        int buttonWidth = Math.min(rawButtonWidth, maxButtonWidth);
        buttons.addView(left, new LinearLayout.LayoutParams(buttonWidth, Math.round(40f * scale)));
        // The weighted spacer pushes the two buttons to opposite edges of the row.
        buttons.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        buttons.addView(right, new LinearLayout.LayoutParams(buttonWidth, Math.round(40f * scale)));
        container.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, Math.round(55f * scale)));

        setContentView(container);
        setReminder(reminder);
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
        title.setText(reminder ? "温馨提示" : "个人信息保护引导");
        String text = reminder
                ? "同意《用户协议》和《隐私政策》是使用本游戏服务的前提。\n"
                + "您可以再次阅读协议全文，或选择退出游戏。\n未同意前，我们不会收集您的任何个人信息。"
                : "亲爱的用户，感谢您的信任和使用，为了给您带来更好的游戏体验。\n"
                + "1. 您在使用我们的产品或服务时，我们将会使用您的个人信息，并按照法律法规要求，采取严格的安全保护措施，保护您的个人隐私。\n"
                + "2. 本游戏在提供和优化我们的服务时，可能会收集您的个人信息，具体请查看《隐私政策》。\n"
                + "3. 请在使用游戏前，务必仔细阅读、充分理解《用户隐私政策》、《用户服务协议》和《第三方SDK目录》。当您点击同意并进入时，即表示您已理解并同意该条款内容，如您不同意，将无法进入游戏。";
        // The movement method is cleared first so the plain reminder text does not keep link
        // handling from the guide mode.
        body.setMovementMethod(null);
        body.setText(text);
        int padding = Math.round(10f * activity.getResources().getDisplayMetrics().density);
        body.setPadding(padding, 0, padding, 0);
        // Only guide mode gets spans. The labels must appear in the guide text exactly as written,
        // because addLink locates them by text.
        if (!reminder) {
            SpannableString span = new SpannableString(text);
            addLink(span, "《用户服务协议》", "protocol.html");
            addLink(span, "《用户隐私政策》", "privacy.html");
            addLink(span, "《第三方SDK目录》", "thirdSDK.html");
            body.setText(span);
            body.setMovementMethod(LinkMovementMethod.getInstance());
        }
        left.setText(reminder ? "退出游戏" : "拒 绝");
        right.setText(reminder ? "查看协议" : "同 意");
        // Scrolls back to the top so switching modes never leaves the new text part-way down.
        scroll.scrollTo(0, 0);
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window == null) return;
        // The window is shown unfocusable so that appearing does not bring the navigation bar
        // back. It is hidden, and the flag is cleared afterwards so the buttons receive input.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        NavigationBar.hide(window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.35f;
        window.setAttributes(attributes);
        // The size is applied after show, once the window's attributes exist, using the panel size
        // computed in the constructor.
        window.setLayout(panelWidth, panelHeight);
        Log.i("PrivacyLayout", "panel=" + panelWidth + "x" + panelHeight
                + " scale=" + scale
                + " fontScale=" + activity.getResources().getConfiguration().fontScale);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the navigation bar again when this dialog regains focus.
        if (hasFocus) NavigationBar.hide(getWindow());
    }

    @Override
    public void onBackPressed() {
        // 忽略系统返回键。
    }

    private void addLink(SpannableString span, String label, String document) {
        // indexOf returns -1 when the label is absent, which would give setSpan a negative start,
        // so callers pass only labels found in the text.
        int start = span.toString().indexOf(label);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The clicked document name, such as "privacy.html", goes to the listener, which
                // opens it.
                listener.onRead(document);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(Color.parseColor("#FFC107"));
                paint.setUnderlineText(true);
            }
        }, start, start + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private TextView text(String value, int sizeSp, String color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(Color.parseColor(color));
        return view;
    }

    private int unit(int value) {
        // Converts dp to whole pixels. For example, 24 at scale 2.75 gives 66.
        return Math.round(value * scale);
    }
}
