/*
 * Calls LXGameSDK.initialize directly, without the shared support classes, and waits on its
 * asynchronous callback. The callback writes the result or the error into fields.
 * initializeAndWait polls those fields while advancing the main looper, until one is set or 10
 * seconds pass. An empty config must fail with INVALID_ARGUMENT, and one with an app id and secret
 * must report ready.
 */
package com.talrivan.sdk

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.InitResult
import com.talrivan.sdk.api.LoginResult
import com.talrivan.sdk.api.LogoutReason
import com.talrivan.sdk.api.SdkConfig
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.SdkListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LXGameSDKTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These stay null until the callback fires; either one becoming non-null ends the wait.
     */
    private var result: InitResult? = null
    private var error: SdkError? = null
    private val callback = object : Callback<InitResult> {
        override fun onSuccess(value: InitResult?) { result = value }
        override fun onFailure(error: SdkError) { this@LXGameSDKTest.error = error }
    }
    private val listener = object : SdkListener {
        override fun onLoginSuccess(result: LoginResult) {}
        override fun onLoginFailure(error: SdkError) {}
        override fun onLoginCancelled() {}
        override fun onLogout(reason: LogoutReason) {}
    }

    private fun initializeAndWait(config: SdkConfig) {
        LXGameSDK.initialize(app, config, listener, callback)
        // The wait ends silently at the deadline. A timeout then shows up as a failed assertion on
        // result or error.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && error == null && System.currentTimeMillis() < deadline) {
            // Posted main-thread tasks run in 50 ms slices, and the sleep lets worker threads make
            // progress between slices.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun initializeRejectsAnInvalidConfigAndAcceptsAValidOne() {
        // A builder with nothing set must be refused with INVALID_ARGUMENT.
        initializeAndWait(SdkConfig.Builder().build())
        assertEquals(SdkError.Code.INVALID_ARGUMENT, error?.code)

        // error is reset so the second wait is not ended at once by the first failure; result is
        // still null from the first run.
        error = null
        initializeAndWait(SdkConfig.Builder().setAppId(1001).setAppSecret("secret").build())
        assertTrue(result?.ready == true)
    }
}
