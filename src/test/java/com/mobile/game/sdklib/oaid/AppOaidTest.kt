/*
 * Checks that the device's OAID reaches both DeviceUtil and PlatformSDK. The Dart side calls
 * initThirdSDK on the main screen after consent has been saved. The OAID statics are first
 * cleared, so the test starts as a new process would.
 */
package com.mobile.game.sdklib.oaid

import android.provider.Settings
import com.mobile.game.ApplicationStartup
import com.mobile.game.acivity.LegendMainActivity
import com.talrivan.legend.LegendWanxinApplication
import com.talrivan.legend.PlatformSDK
import com.talrivan.legend.ShellSupport
import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore
import com.talrivan.legend.commonlib.utils.DeviceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = LegendWanxinApplication::class, qualifiers = "land")
class AppOaidTest : ShellSupport() {
    /**
     * Resets OaidHelper's static listener and ApplicationStartup's loaded flag through reflection;
     * static fields can outlive a single test in the same JVM, and the OAID libraries would
     * otherwise already count as loaded.
     */
    @Before
    fun newProcess() {
        // A new process has no OAID backend loaded yet.
        OaidHelper::class.java.getDeclaredField("listener").apply { isAccessible = true }.set(null, null)
        ApplicationStartup::class.java.getDeclaredField("oaidLibrariesLoaded").apply { isAccessible = true }
            .setBoolean(null, false)
    }

    /** Dart's initThirdSDK on the main screen gets the device's OAID (2.x flow, asset certificate). */
    @Test
    fun initThirdSdkKeepsTheDevicesOaid() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c3d9b7f2468")
        // With consent already saved, the launcher starts the main screen straight away, and that
        // intent builds LegendMainActivity.
        assertTrue(PrivacyConsentStore.saveConsent(app))
        Robolectric.buildActivity(LegendMainActivity::class.java, nextStarted(launch().get())).setup()

        // The channel arguments mix string and int values, as the Dart side sends them.
        val init = dart("initThirdSDK", mapOf("gameGroupId" to "1", "gameServerId" to 12, "gameAgentId" to 3))
        idle()
        assertEquals(true, init.value())
        // The expected OAID is the name-based UUID of "OAID|" followed by the ANDROID_ID set
        // above, so it follows that setting.
        val oaid = UUID.nameUUIDFromBytes("OAID|5a1e0c3d9b7f2468".toByteArray()).toString()
        assertEquals(oaid, DeviceUtil.getOaid())
        assertEquals(oaid, PlatformSDK.getOaid())
    }
}
