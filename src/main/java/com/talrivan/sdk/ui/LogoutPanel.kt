/*
 * Shows a logout confirmation as an SdkPanel. The login generation captured when the panel opens
 * survives recreation through the saved bundle. Both opening and confirming compare it with the
 * current runtime's generation.
 */
package com.talrivan.sdk.ui

import android.app.Activity
import android.os.Bundle
import com.talrivan.sdk.LXGameSDK

/** Logout confirmation that only acts for the runtime and login generation it was opened for. */
internal class LogoutPanel(host: Activity) : SdkPanel(host, "logout") {
    /**
     * Stays at -1 when there was no runtime to read from.
     */
    private var generation = -1L

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val runtime = LXGameSDK.runtime
        // A restored value takes precedence, so a recreated panel still refers to the session it
        // was opened for. A later login changes the generation and closes the panel.
        generation = state?.getLong(KEY_GENERATION) ?: runtime?.auth?.generation ?: -1L
        if (runtime == null || !runtime.auth.isGameLoggedIn() ||
            generation != runtime.auth.generation
        ) return finish()
        setContentView(
            noticeContent(
                this,
                "退出当前账号？",
                "退出后将结束当前账号会话，\n下次进入游戏需要重新登录。",
                "确认退出",
                "暂不退出",
                onCancel = { finish() },
            ) {
                finish()
                // Checks again because the runtime or the login may change while the dialog is
                // shown. The panel finishes in either case.
                if (LXGameSDK.runtime === runtime &&
                    this.generation == runtime.auth.generation
                ) runtime.logout(null)
            },
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(KEY_GENERATION, generation)
        super.onSaveInstanceState(outState)
    }

    private companion object {
        const val KEY_GENERATION = "generation"
    }
}
