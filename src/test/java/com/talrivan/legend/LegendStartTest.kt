/*
 * Checks the launcher start end to end under the real Application, using the ShellSupport helpers
 * to drive the splash and main screens through their own views. The SDK's runtime is cleared
 * before each test, so sdkStarted() stays false until consent releases the deferred
 * initialisation. Consent lives in a properties file under filesDir. The last test deletes that
 * file to show the main screen refusing to stay without it.
 */
package com.talrivan.legend

import com.mobile.game.acivity.LegendMainActivity
import com.mobile.game.acivity.LegendRouterImpl
import com.mobile.game.core.Config
import com.mobile.game.splash.LegendSplashActivity
import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore
import com.talrivan.legend.commonlib.serice.LegendRouterUtil
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.api.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowProcess
import java.io.File

/** The app's start as the launcher runs it: application chain, consent, main screen. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(application = LegendWanxinApplication::class, qualifiers = "land")
class LegendStartTest : ShellSupport() {
    /**
     * A getter rather than a stored value, so each use reads the Application of the environment
     * that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun applicationChainRunsAndHoldsTheSdkUntilConsent() {
        assertTrue(app is LegendWanxinApplication)
        // These are the same ids the main channel later returns for getFinalTid and
        // getFinalSubPackageId.
        assertEquals("1001", Config.getInstance().subAgentId)
        assertEquals("2001", Config.getInstance().subPackageId)
        assertTrue(LegendRouterUtil.getRouter() is LegendRouterImpl)
        assertTrue(PlatformSDK.projectBehavior != null && PlatformSDK.dataProvider != null)
        // The channel plug-in asked the SDK to initialise; without consent that waits.
        idle()
        // idle() gives the main looper one 20 ms slice. If the queued init request could run, the
        // runtime would exist by now; a null runtime shows the gate held it.
        assertFalse(sdkStarted())
    }

    @Test
    fun firstStartAsksForConsentThenOpensTheMainScreen() {
        // First start, refusal path: the consent prompt leads to a second prompt, and its exit
        // button both finishes the splash and kills the process.
        val refused = launch().get()
        assertTrue(hasText("个人信息保护引导"))
        click("拒 绝")
        assertTrue(hasText("温馨提示"))
        click("退出游戏")
        assertTrue(refused.isFinishing && ShadowProcess.wasKilled(android.os.Process.myPid()))
        // ShadowProcess keeps killed pids process-wide, so the record is cleared before the second
        // launch.
        ShadowProcess.clearKilledProcesses()

        val splash = launch().get()
        // clickLink fires the ClickableSpan under the link text. shownDocument() then reads the
        // html the document WebView received through loadDataWithBaseURL.
        clickLink("《用户隐私政策》")
        assertTrue(shownDocument()!!.contains("<h1>用户隐私政策</h1>"))
        clickDescribed("关闭协议全文")
        assertTrue(hasText("个人信息保护引导"))
        // Refusing again and choosing to view the agreement opens the other document. Closing it
        // returns to the consent prompt, not the refusal prompt.
        click("拒 绝")
        click("查看协议")
        assertTrue(shownDocument()!!.contains("<h1>用户服务协议</h1>"))
        clickDescribed("关闭协议全文")
        assertTrue(hasText("个人信息保护引导"))
        // Neither reading the documents nor refusing counts as consent, so the SDK is still held.
        assertFalse(sdkStarted())

        // Agreeing stores consent, starts LegendMainActivity and finishes the splash, in that
        // observable order.
        click("同 意")
        assertTrue(PrivacyConsentStore.hasConsent(app))
        assertEquals(LegendMainActivity::class.java.name, nextStarted(splash)!!.component!!.className)
        assertTrue(splash.isFinishing)
        // The deferred SDK initialisation now runs against the backend.
        idleUntil { LXGameSDK.getAuthState() != AuthState.UNINITIALIZED }
    }

    @Test
    fun laterStartsGoStraightToTheMainScreen() {
        // Consent is stored before the launch, so the splash must skip its prompt entirely.
        assertTrue(PrivacyConsentStore.saveConsent(app))
        val splash = launch().get()
        assertFalse(hasText("个人信息保护引导"))
        val main = nextStarted(splash)!!
        assertEquals(LegendMainActivity::class.java.name, main.component!!.className)
        assertTrue(splash.isFinishing)
        // The main screen is built from the exact intent the splash sent, and it stays open while
        // consent is on file.
        val screen = Robolectric.buildActivity(LegendMainActivity::class.java, main).setup().get()
        assertFalse(screen.isFinishing)

        // Without consent the main screen sends the user back to the splash.
        assertTrue(File(app.filesDir, "native_privacy_consent.properties").delete())
        // Built with no intent after the consent file is gone. The main screen reads the missing
        // consent, starts the splash and finishes itself.
        val bare = Robolectric.buildActivity(LegendMainActivity::class.java).setup().get()
        assertEquals(LegendSplashActivity::class.java.name, nextStarted(bare)!!.component!!.className)
        assertTrue(bare.isFinishing)
    }
}
