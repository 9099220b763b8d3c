/*
 * Drives the account security screen. It asks the runtime for the phone binding state and for
 * refreshed user info, then reports a Destination or an error message through lambdas the caller
 * passes in. refresh and changePassword both fetch binding info for the session account.
 * managePhone reads the phoneBound value those two store, then checks whether the user has a
 * password. Each request records the current version and drops its reply if invalidate has run
 * since or isActive returns false.
 */
package com.talrivan.sdk.ui

import com.talrivan.sdk.SdkRuntime
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.UserInfo
import com.talrivan.sdk.network.PhoneBindingInfo

/** 账号安全页的流程：查询手机绑定与密码状态，决定下一步去哪个页面。 */
internal class AccountSecurityFlow(
    private val runtime: SdkRuntime,
    private val isActive: () -> Boolean,
) {
    enum class Destination { BIND, UNBIND, RECOVER, REQUIRE_BINDING, REQUIRE_PASSWORD }

    /**
     * Null means unknown: before the first reply, while refresh is loading, or after refresh
     * failed; managePhone routes null the same as false, to BIND.
     */
    var phoneBound: Boolean? = null
        private set
    var safeMobile: String = ""
        private set

    /**
     * Every reply is compared against this value, so a bump in invalidate silences all requests
     * started earlier.
     */
    private var version = 0
    private var loading = false
    private var checkingBinding = false
    private var checkingPassword = false

    /**
     * Clearing the busy flags lets a new request start at once, even while an older one is still
     * in flight; the older reply is dropped because its captured version no longer matches.
     */
    fun invalidate() {
        version++
        loading = false
        checkingBinding = false
        checkingPassword = false
    }

    fun refresh(onLoaded: (Boolean) -> Unit, onError: (String) -> Unit) {
        if (loading) return
        // Without a logged-in account it returns with no callback at all, and loading stays false.
        val account = runtime.auth.session?.loginResult?.userInfo?.account ?: return
        val captured = version
        loading = true
        // Cleared before the request, so a managePhone call made while this is pending goes
        // straight to BIND.
        phoneBound = null
        runtime.mobileRequest(authenticated = true, callback = object : Callback<PhoneBindingInfo> {
            override fun onSuccess(value: PhoneBindingInfo?) {
                if (!accept(captured)) return
                loading = false
                val info = value ?: return onError("未获取到绑定状态，请重试")
                phoneBound = info.bound
                // A bound reply with a blank safeMobile falls back to the session's value, which
                // may itself be empty; an unbound reply always clears it.
                safeMobile = if (info.bound) {
                    info.safeMobile.takeUnless(String::isBlank)
                        ?: runtime.auth.session?.loginResult?.userInfo?.safeMobile.orEmpty()
                } else {
                    ""
                }
                onLoaded(info.bound)
            }

            override fun onFailure(error: SdkError) {
                if (!accept(captured)) return
                loading = false
                phoneBound = null
                onError(error.message)
            }
        }) { api, _ -> api.bindingInfo(account) }
    }

    fun changePassword(onResult: (Destination) -> Unit, onError: (String) -> Unit) {
        if (checkingBinding) return
        val account = runtime.auth.session?.loginResult?.userInfo?.account ?: return
        val captured = version
        checkingBinding = true
        runtime.mobileRequest(authenticated = true, callback = object : Callback<PhoneBindingInfo> {
            override fun onSuccess(value: PhoneBindingInfo?) {
                if (!accept(captured)) return
                checkingBinding = false
                val info = value ?: return onError("未获取到绑定状态，请重试")
                phoneBound = info.bound
                // Unlike refresh, the server value is copied as is, with no session fallback.
                safeMobile = info.safeMobile
                onResult(if (info.bound) Destination.RECOVER else Destination.REQUIRE_BINDING)
            }

            override fun onFailure(error: SdkError) {
                if (!accept(captured)) return
                checkingBinding = false
                onError(error.message)
            }
        }) { api, _ -> api.bindingInfo(account) }
    }

    fun managePhone(onResult: (Destination) -> Unit, onError: (String) -> Unit) {
        if (checkingPassword) return
        // 只有确认已绑定才查询密码状态，其余情况一律去绑定。
        if (phoneBound != true) return onResult(Destination.BIND)
        val captured = version
        checkingPassword = true
        runtime.refreshUserInfo(object : Callback<UserInfo> {
            override fun onSuccess(value: UserInfo?) {
                if (!accept(captured)) return
                checkingPassword = false
                when (value?.hasPassword) {
                    true -> onResult(Destination.UNBIND)
                    false -> onResult(Destination.REQUIRE_PASSWORD)
                    // 密码状态未知时提示重试。
                    null -> onError("未获取到密码状态，请重试")
                }
            }

            override fun onFailure(error: SdkError) {
                if (!accept(captured)) return
                checkingPassword = false
                onError(error.message)
            }
        })
    }

    /**
     * A reply counts only if no invalidate ran since the request began and the host still reports
     * active; for example, captured 3 with version now 4 drops the reply without calling either
     * lambda.
     */
    private fun accept(captured: Int): Boolean = captured == version && isActive()
}
