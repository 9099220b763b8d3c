package com.dordavia.sdk.wanxin

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.dordavia.sdk.ChannelTestSupport
import com.dordavia.sdk.IWechatListener
import com.dordavia.sdk.PyzSDK
import com.dordavia.sdk.components.PyzWechat
import com.talrivan.legend.wanxin.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The WeChat jobs through PyzWechat; the test plays the WeChat app and the game's listener. */
@RunWith(RobolectricTestRunner::class)
class WechatJobsTest : ChannelTestSupport() {
    private val heard = mutableListOf<String>()

    @Before
    fun listen() {
        PyzSDK.getInstance().setWechatListener(object : IWechatListener {
            override fun onWechatAuthResult(code: Int, message: String?) { heard += "auth:$code:$message" }
            override fun onWechatPayResponse(code: Int, message: String?, success: Boolean) { heard += "pay" }
            override fun onWeChatShare() { heard += "share" }
        })
    }

    @Test
    fun signInSendsAnAuthRequestAndWechatsAnswerReachesTheListener() {
        installWechat()
        assertTrue(PyzWechat.getInstance().isWXAppInstalled)
        PyzWechat.getInstance().signIn()
        assertEquals("snsapi_userinfo", SendAuth.Req(sentToWechat()).scope)

        assertTrue(answer(SendAuth.Resp().apply { code = "auth-code" }).isFinishing)
        answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL; errStr = "cancelled" })
        assertEquals(listOf("auth:0:auth-code", "auth:-2:cancelled"), heard)
    }

    @Test
    fun eachShareSendsItsMessageToTheSceneAndItsAnswerReachesTheListener() {
        installWechat()
        val capture = File(app.filesDir, "capture.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        PyzWechat.getInstance().shareText(SendMessageToWX.Req.WXSceneSession, "hello")
        val text = SendMessageToWX.Req(sentToWechat())
        PyzWechat.getInstance().shareCapture(SendMessageToWX.Req.WXSceneTimeline, capture.path)
        val image = SendMessageToWX.Req(sentToWechat())
        PyzWechat.getInstance().shareWebpage(SendMessageToWX.Req.WXSceneFavorite, "https://game.example/i", "Join", "Come")
        val page = SendMessageToWX.Req(sentToWechat())
        assertEquals(0 to "hello", text.scene to (text.message.mediaObject as WXTextObject).text)
        assertEquals(1 to "content://${app.packageName}.provider/files/capture.png",
            image.scene to (image.message.mediaObject as WXImageObject).imagePath)
        assertEquals(listOf(2, "https://game.example/i", "Join"),
            listOf(page.scene, (page.message.mediaObject as WXWebpageObject).webpageUrl, page.message.title))

        answer(SendMessageToWX.Resp())
        assertEquals(listOf("share"), heard)
    }

    @Test
    fun withoutWechatSignInAndSharesFailAtOnce() {
        assertFalse(PyzWechat.getInstance().isWXAppInstalled)
        PyzWechat.getInstance().signIn()
        PyzWechat.getInstance().shareText(SendMessageToWX.Req.WXSceneSession, "hello")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf("auth:-3:WeChat is not available", "share"), heard)
    }

    /** WeChat as the open SDK knows it: com.tencent.mm signed with WeChat's certificate. */
    private fun installWechat() {
        val cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WECHAT
            signatures = arrayOf(Signature(cert.get(null) as String))
        })
    }

    /** The extras of the request just started in WeChat, checked to carry the registered app id. */
    private fun sentToWechat(): Bundle {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WECHAT, intent.component!!.packageName)
        assertEquals("weixin://sendreq?appid=wx-app", intent.getStringExtra(ConstantsAPI.CONTENT))
        return intent.extras!!
    }

    /** Sends [resp] back as WeChat does and runs the WXEntryActivity that receives it. */
    private fun answer(resp: BaseResp): Activity {
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            content = "weixin://sendresp?appid=wx-app"
            bundle = Bundle().also(resp::toBundle)
            bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        })
        return Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
    }

    private companion object {
        const val WECHAT = "com.tencent.mm"
    }
}
