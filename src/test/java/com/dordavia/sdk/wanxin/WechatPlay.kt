package com.dordavia.sdk.wanxin

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.talrivan.legend.wanxin.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tests' WeChat app: installed as the open SDK knows it, taking requests, sending answers. */
object WechatPlay {
    private const val WECHAT = "com.tencent.mm"
    private val app get() = RuntimeEnvironment.getApplication()

    /** WeChat as the open SDK knows it: com.tencent.mm signed with WeChat's certificate. */
    fun installWechat() {
        val cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WECHAT
            signatures = arrayOf(Signature(cert.get(null) as String))
        })
    }

    /** The extras of the request just started in WeChat, checked to carry the app id wx-app. */
    fun sentToWechat(): Bundle {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WECHAT, intent.component!!.packageName)
        assertEquals("weixin://sendreq?appid=wx-app", intent.getStringExtra(ConstantsAPI.CONTENT))
        return intent.extras!!
    }

    /** Sends [resp] back as WeChat does and runs the WXEntryActivity that receives it. */
    fun answer(resp: BaseResp): Activity {
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            content = "weixin://sendresp?appid=wx-app"
            bundle = Bundle().also(resp::toBundle)
            bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        })
        return Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
    }
}
