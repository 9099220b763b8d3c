/*
 * Checks the channel layer's input rules as the game hears them through the listener results.
 * Payment is refused until the game's server verification has been passed on, and again whenever
 * its parameters are incomplete or overflow. Role reports are refused for bad timestamps, for an
 * unknown scene, or for level-ups closer together than one second. Each assertion reads what the
 * call just before it reported.
 */
package com.dordavia.sdk

import com.dordavia.sdk.components.PyzPay
import com.dordavia.sdk.components.PyzUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelRulesTest : ChannelTestSupport() {
    private fun lastResult(): Pair<SDKCode, String> = results.last()

    @Test
    fun payNeedsVerificationAndCompleteParameters() {
        // A login alone is not enough: pay stays refused until initSDKUserInfo passes on the
        // game's verified user.
        signIn()
        PyzPay.getInstance().pay(payment())
        assertEquals(SDKCode.CODE_PAY_FAIL to "SDK initialization or server verification is incomplete", lastResult())

        PyzUser.getInstance().initSDKUserInfo(VERIFIED_USER)
        val invalid = SDKCode.CODE_PAY_FAIL to "Payment parameters are missing or invalid"
        PyzPay.getInstance().pay(payment("orderNo" to ""))
        assertEquals(invalid, lastResult())
        PyzPay.getInstance().pay(payment("count" to 0))
        assertEquals(invalid, lastResult())
        // Money at Int.MAX_VALUE overflows while the amount is worked out, so the failure message
        // names the exception instead of the parameter text.
        PyzPay.getInstance().pay(payment("money" to Int.MAX_VALUE))
        assertEquals(SDKCode.CODE_PAY_FAIL, lastResult().first)
        assertTrue(lastResult().second.contains("ArithmeticException"))
        // After idling, no payment confirmation text is shown, so none of the refused calls opened
        // a panel.
        idle()
        assertFalse(hasText("确认支付"))
    }

    @Test
    fun roleReportsNeedValidTimesAKnownSceneAndSpacedLevelUps() {
        signInVerified()
        // An 11-digit creation time is rejected, unlike the 10-digit default in role.
        PyzUser.getInstance().create(role(0, "createTime" to "17000000001"))
        assertEquals(SDKCode.CODE_CREATE_ROLE_FAIL to "Role creation time is invalid", lastResult())
        PyzUser.getInstance().update(role(2, "roleUpLevelTime" to null))
        assertEquals(SDKCode.CODE_UPDATE_ROLE_FAIL to "Role timestamps are missing or invalid", lastResult())
        PyzUser.getInstance().update(role(5))
        assertEquals(SDKCode.CODE_UPDATE_ROLE_FAIL to "Unsupported role sceneId=5", lastResult())

        // A valid update reports nothing, so its success shows as an unchanged result count.
        val before = results.size
        PyzUser.getInstance().update(role(2))
        assertEquals(before, results.size)
        // The same scene-2 update again within a second fails on level-up spacing.
        PyzUser.getInstance().update(role(2))
        assertEquals(SDKCode.CODE_UPDATE_ROLE_FAIL to "Role upgrades must be at least one second apart", lastResult())
    }
}
