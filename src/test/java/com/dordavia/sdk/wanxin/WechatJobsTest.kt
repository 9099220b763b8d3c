/*
 * Drives PyzWechat's sign-in and share jobs from start to end. WechatPlay installs a WeChat
 * package that the open SDK accepts, reads each request the SDK starts in WeChat, and sends
 * answers back through WXEntryActivity. Meanwhile the listener registered in listen records what
 * the game hears as short strings. Answers reach that listener in the order they are sent, and
 * each auth or share answer adds one entry.
 */
package com.dordavia.sdk.wanxin

import com.dordavia.sdk.ChannelTestSupport
import com.dordavia.sdk.IWechatListener
import com.dordavia.sdk.PyzSDK
import com.dordavia.sdk.components.PyzWechat
import com.dordavia.sdk.wanxin.WechatPlay.answer
import com.dordavia.sdk.wanxin.WechatPlay.installWechat
import com.dordavia.sdk.wanxin.WechatPlay.sentToWechat
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The WeChat jobs through PyzWechat; the test plays the WeChat app and the game's listener. */
@RunWith(RobolectricTestRunner::class)
class WechatJobsTest : ChannelTestSupport() {
    /**
     * Game listener events as text, for example "auth:0:auth-code"; pay and share record only
     * their kind.
     */
    private val heard = mutableListOf<String>()

    @Before
    fun listen() {
        // Registered after ChannelTestSupport's setup has initialised PyzSDK, and before each
        // test's first WeChat job.
        PyzSDK.getInstance().setWechatListener(object : IWechatListener {
            override fun onWechatAuthResult(code: Int, message: String?) { heard += "auth:$code:$message" }
            override fun onWechatPayResponse(code: Int, message: String?, success: Boolean) { heard += "pay" }
            override fun onWeChatShare() { heard += "share" }
        })
    }

    @Test
    fun signInSendsAnAuthRequestAndWechatsAnswerReachesTheListener() {
        // Without this package the SDK treats WeChat as absent, as the last test shows.
        installWechat()
        assertTrue(PyzWechat.getInstance().isWXAppInstalled)
        PyzWechat.getInstance().signIn()
        // The auth request asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", SendAuth.Req(sentToWechat()).scope)

        // A successful answer carries the auth code, which the listener hears with code 0, and the
        // entry activity finishes once it has handled it.
        assertTrue(answer(SendAuth.Resp().apply { code = "auth-code" }).isFinishing)
        // A cancel arrives as ERR_USER_CANCEL, so the listener hears -2 together with the answer's
        // error text.
        answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL; errStr = "cancelled" })
        assertEquals(listOf("auth:0:auth-code", "auth:-2:cancelled"), heard)
    }

    @Test
    fun eachShareSendsItsMessageToTheSceneAndItsAnswerReachesTheListener() {
        installWechat()
        // A small file in the app's files directory, so that it can be exposed through the app's
        // provider.
        val capture = File(app.filesDir, "capture.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        PyzWechat.getInstance().shareText(SendMessageToWX.Req.WXSceneSession, "hello")
        val text = SendMessageToWX.Req(sentToWechat())
        PyzWechat.getInstance().shareCapture(SendMessageToWX.Req.WXSceneTimeline, capture.path)
        val image = SendMessageToWX.Req(sentToWechat())
        PyzWechat.getInstance().shareWebpage(SendMessageToWX.Req.WXSceneFavorite, "https://game.example/i", "Join", "Come")
        val page = SendMessageToWX.Req(sentToWechat())
        // Scenes pass straight through: session is 0, timeline is 1 and favorite is 2.
        assertEquals(0 to "hello", text.scene to (text.message.mediaObject as WXTextObject).text)
        // The image reaches WeChat as a content URI under the package's .provider authority, not
        // as the raw file path.
        assertEquals(1 to "content://${app.packageName}.provider/files/capture.png",
            image.scene to (image.message.mediaObject as WXImageObject).imagePath)
        assertEquals(listOf(2, "https://game.example/i", "Join"),
            listOf(page.scene, (page.message.mediaObject as WXWebpageObject).webpageUrl, page.message.title))

        // A share answer carries no detail, so the listener only hears that a share finished.
        answer(SendMessageToWX.Resp())
        assertEquals(listOf("share"), heard)
    }

    @Test
    fun withoutWechatSignInAndSharesFailAtOnce() {
        // No package was installed in this test, so WeChat counts as absent.
        assertFalse(PyzWechat.getInstance().isWXAppInstalled)
        PyzWechat.getInstance().signIn()
        PyzWechat.getInstance().shareText(SendMessageToWX.Req.WXSceneSession, "hello")
        // Neither job started an activity.
        assertNull(shadowOf(app).nextStartedActivity)
        // Sign-in fails at once with -3 and a message, while the share still reports completion.
        assertEquals(listOf("auth:-3:WeChat is not available", "share"), heard)
    }
}
