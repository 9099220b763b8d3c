package com.talrivan.sdk

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.PrintStream
import java.util.concurrent.TimeUnit

/** What a user sees and does on screen, across every window: the host's, the float ball's, each dialog's. */
interface Screen {
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
    }

    /** Runs the main looper while the workers talk to the backend, until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out on ${shownViews().filterIsInstance<TextView>().map { it.text }}",
                System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    fun shownViews(): List<View> {
        val out = mutableListOf<View>()
        fun walk(view: View) {
            if (!view.isShown) return
            out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        val windows = android.view.WindowManagerGlobal.getInstance()
        windows.viewRootNames.forEach { walk(windows.getRootView(it)) }
        return out
    }

    fun hasText(text: String) = shownViews().any { it is TextView && it.text.toString() == text }

    fun text(text: String): TextView =
        shownViews().filterIsInstance<TextView>().lastOrNull { it.text.toString() == text }
            ?: throw AssertionError("no view shows \"$text\"")

    fun click(label: String) {
        text(label).performClick()
        idle()
    }

    fun clickDescribed(description: String) {
        (shownViews().lastOrNull { it.contentDescription?.toString() == description }
            ?: throw AssertionError("no view described \"$description\"")).performClick()
        idle()
    }

    fun field(hint: String): EditText =
        shownViews().filterIsInstance<EditText>().lastOrNull { it.hint?.toString() == hint }
            ?: throw AssertionError("no field hints \"$hint\"")

    fun type(hint: String, value: String) {
        field(hint).setText(value)
        idle()
    }

    /** Fills the real-name form with a well-formed name and ID number and submits it. */
    fun verifyIdentity() {
        type("请输入姓名", "张三")
        type("请输入身份证号", "11010519491231002X")
        click("提交认证")
    }

    /** Ticks the panel's agreement box unless it is ticked already. */
    fun acceptAgreement() {
        if (!(text("阅读并同意") as CompoundButton).isChecked) click("阅读并同意")
    }

    /** Signs in with [account] and [password] on the SDK's open login form. */
    fun signIn(account: String, password: String) {
        type("请输入账号", account)
        type("请输入密码", password)
        acceptAgreement()
        click("登录游戏")
    }

    /** Quick-registers on the SDK's open login panel through its dice, up to the real-name form; gives the account and password. */
    fun quickRegister(): Pair<String, String> {
        idleUntil { hasText("快速注册") }
        click("快速注册")
        clickDescribed("重新生成账号和密码")
        val credentials = field("请输入账号").text.toString() to field("请输入密码").text.toString()
        acceptAgreement()
        click("快速注册")
        idleUntil { hasText("提交认证") }
        return credentials
    }

    /** Signs a new player in on the SDK's open login panel: quick register, then real name. */
    fun registerThroughPanel() {
        quickRegister()
        verifyIdentity()
    }

    /** The lines starting with [prefix] (without it) printed while [block] ran; [block] sees those so far. */
    fun printed(prefix: String, block: (List<String>) -> Unit): List<String> {
        val lines = java.util.Collections.synchronizedList(mutableListOf<String>())
        val original = System.out
        System.setOut(object : PrintStream(original, true) {
            override fun println(x: String?) {
                x?.takeIf { it.startsWith(prefix) }?.let { lines += it.removePrefix(prefix) }
                super.println(x)
            }
        })
        try {
            block(lines)
        } finally {
            System.setOut(original)
        }
        return lines.toList()
    }
}
