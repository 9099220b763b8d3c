/*
 * Drives quick registration through the login panel from the dice to the real-name form, then
 * checks the single login event, the signed-in account and the account card saved to the media
 * store as a readable image.
 */
package com.talrivan.sdk.ui

import android.graphics.BitmapFactory
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.SdkTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginPanelTest : SdkTestSupport() {
    @Test
    fun quickRegisterWithTheDiceSavesTheCardAndSignsIn() {
        LXGameSDK.login(activity)
        idleUntil { hasText("快速注册") }
        click("快速注册")
        clickDescribed("重新生成账号和密码")
        // Read after the dice so that the final check compares against the generated account.
        val account = field("请输入账号").text.toString()
        click("阅读并同意")
        click("快速注册")
        // A new account is unverified, so the real-name form follows.
        idleUntil { hasText("提交认证") }
        verifyIdentity()
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("login"), events)
        assertEquals(account, LXGameSDK.getCurrentUser()?.account)
        val card = mediaStore.files.values.single()
        assertNotNull(BitmapFactory.decodeFile(card.path))
    }
}
