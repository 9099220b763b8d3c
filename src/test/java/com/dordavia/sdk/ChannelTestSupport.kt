package com.dordavia.sdk

import android.app.Activity
import android.provider.Settings
import com.dordavia.sdk.components.PyzUser
import com.talrivan.sdk.SdkTestSupport
import com.wx.fx.core.application.WXFXSDKApplication
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric

/**
 * Runs the channel layer as the game joins it: the aggregator's Application loads the plug-in and
 * starts the account SDK against the backend stand-in, then the game's activity starts and PyzSDK
 * is initialised on it with the game's parameters.
 */
abstract class ChannelTestSupport : SdkTestSupport() {
    /** What PyzSDK reported to the game, in order. */
    protected val results = mutableListOf<Pair<SDKCode, String>>()
    protected val gameListener = IPyzSDKListener { code, message -> results += code to message }

    @Before
    fun startChannel() {
        newRuntime(initialize = false)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f9a61c0d2e47b58")
        WXFXSDKApplication().apply { attachBaseContext(app); onCreate() }
        idle()
        // The game's activity starts after the Application, so the account SDK sees it resume.
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        PyzSDK.getInstance().setSDKListener(gameListener)
        PyzSDK.getInstance().init(activity, GAME_PARAMS)
        awaitResult(SDKCode.CODE_INIT_SUCCESS)
    }

    /** Waits for [code] and gives the message of its latest report. */
    protected fun awaitResult(code: SDKCode): String {
        idleUntil { results.any { it.first == code } }
        return results.last { it.first == code }.second
    }

    /** Logs a new player in through PyzUser and gives the login JSON the game receives. */
    protected fun signIn(): JSONObject {
        PyzUser.getInstance().login()
        registerThroughPanel()
        return JSONObject(awaitResult(SDKCode.CODE_LOGIN_SUCCESS))
    }

    /** As [signIn], then the game's server verification is passed on. */
    protected fun signInVerified(): JSONObject = signIn().also {
        PyzUser.getInstance().initSDKUserInfo(VERIFIED_USER)
        idle()
    }

    /** The role reports the backend received for [userId]. */
    protected fun reportsOf(userId: String) = backend.roleReports().filter { it.optString("openId") == userId }

    companion object {
        const val GAME_PARAMS = """{"WechatAPPID":"wx-app","AgentID":"agent-7","ProductKey":"pk","ProductCode":"pc","appId":"game-app"}"""
        const val VERIFIED_USER = """{"user_id":"u1","user_name":"player","access_token":"game-token"}"""

        /** The game's role JSON for [sceneId], with any field replaced or (null) dropped. */
        fun role(sceneId: Int, vararg changes: Pair<String, Any?>): UserParam {
            val json = JSONObject("""{"roleId":"r1","roleName":"Hero","roleLevel":3,"roleVip":1,
                "serverId":"s1","serverName":"Server 1","serverCreatedTime":"2024-01-02",
                "createTime":"1700000000","roleUpLevelTime":"1700000100"}""").put("sceneId", sceneId)
            changes.forEach { (key, value) -> if (value == null) json.remove(key) else json.put(key, value) }
            return UserParam(json.toString())
        }

        /** The game's pay JSON, with any field replaced. */
        fun payment(vararg changes: Pair<String, Any>): PayParam {
            val json = JSONObject("""{"money":6,"count":1,"productId":"gem-60","productName":"60 gems",
                "productDesc":"A pouch of 60 gems","roleId":"r1","roleName":"Hero","roleLevel":3,"roleVip":1,
                "serverId":"s1","serverName":"Server 1","orderNo":"order-1","customParam":"c1"}""")
            changes.forEach { (key, value) -> json.put(key, value) }
            return PayParam(json.toString())
        }
    }
}
