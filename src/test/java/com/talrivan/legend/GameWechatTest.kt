/*
 * Plays the game's WeChat sign-in and share through PlatformSDK from a built LegendGameActivity.
 * WechatPlay's installWechat, sentToWechat and answer act as the WeChat side. Before
 * installWechat, sign-in answers at once with code -3. After it, each request is read back with
 * sentToWechat and answered with answer, and gameCalls gathers in order what the game's native
 * side receives.
 */
package com.talrivan.legend

import android.content.Intent
import com.dordavia.sdk.wanxin.WechatPlay.answer
import com.dordavia.sdk.wanxin.WechatPlay.installWechat
import com.dordavia.sdk.wanxin.WechatPlay.sentToWechat
import com.talrivan.legend.game.activity.LegendGameActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The game's WeChat jobs through PlatformSDK, from a started game activity, played to its native side. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LegendWanxinApplication::class, qualifiers = "land")
class GameWechatTest : ShellSupport() {
    @Test
    fun wechatJobsOfTheGameReachItsNativeSide() {
        val wechat = PayPlatformType.WECHAT.value()
        val calls = gameCalls { seen ->
            val intent = Intent().setClassName(RuntimeEnvironment.getApplication(), LegendGameActivity::class.java.name)
                .putExtra("jsonData", launchData())
            // setup runs create, start and resume, so PlatformSDK works against this screen.
            Robolectric.buildActivity(LegendGameActivity::class.java, intent).setup()
            assertFalse(PlatformSDK.hasPayPlatform(wechat))
            PlatformSDK.wxSignIn()
            // With no WeChat installed, the failure is recorded at once, without any idling.
            assertEquals(1, seen.size)

            installWechat()
            assertTrue(PlatformSDK.hasPayPlatform(wechat))
            // sentToWechat checks the request carries the launch data's wxAppId.
            PlatformSDK.wxSignIn()
            // The auth request asks for the snsapi_userinfo scope.
            assertEquals("snsapi_userinfo", SendAuth.Req(sentToWechat()).scope)
            // The auth code reaches the game with code 0.
            answer(SendAuth.Resp().apply { code = "auth-code" })
            PlatformSDK.wxShareWebpage(SendMessageToWX.Req.WXSceneTimeline, "Join", "Come", "https://game.example/i")
            // Reads the share request just sent, to check its page URL and title.
            val page = SendMessageToWX.Req(sentToWechat()).message
            assertEquals("https://game.example/i" to "Join", (page.mediaObject as WXWebpageObject).webpageUrl to page.title)
            // An empty response is reported to the game as onWeChatShare(true).
            answer(SendMessageToWX.Resp())
        }
        assertEquals(listOf("onWechatAuthResult(-3, WeChat is not available)", "onWechatAuthResult(0, auth-code)",
            "onWeChatShare(true)"), calls)
    }
}
