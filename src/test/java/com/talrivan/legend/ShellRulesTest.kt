/*
 * Checks the small rules the start depends on, under Robolectric's default Application because no
 * application is configured here. Stored consent is a properties file with agreed, agreedAt and
 * policyVersion keys, and hasConsent re-reads it on every call. SubPackageOverride maps a
 * sub-package id to the field it replaces. LegendActivityManager is a process-wide list, and
 * BaseDialog must keep its window flags across shows.
 */
package com.talrivan.legend

import android.app.Activity
import android.view.WindowManager
import com.mobile.game.core.SubPackageOverride
import com.mobile.game.core.SubPackageOverride.Target
import com.talrivan.legend.commonlib.manager.LegendActivityManager
import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore
import com.talrivan.legend.commonlib.ui.BaseDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the start rests on: stored consent, the sub-package override, the activity list, the base dialog. */
@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun consentCountsOnlyAsSavedUnderTheCurrentPolicy() {
        // Each test starts with an empty data folder, so no consent file exists yet.
        assertFalse(PrivacyConsentStore.hasConsent(app))
        assertTrue(PrivacyConsentStore.saveConsent(app))
        assertTrue(PrivacyConsentStore.hasConsent(app))
        val file = File(app.filesDir, "native_privacy_consent.properties")
        // Written straight to the file the store reads. Policy version 0 does not count as consent
        // under the current policy.
        file.writeText("agreed=true\nagreedAt=1700000000000\npolicyVersion=0\n")
        assertFalse(PrivacyConsentStore.hasConsent(app))
        // An agreedAt that does not parse is rejected, even with version 1.
        file.writeText("agreed=true\nagreedAt=soon\npolicyVersion=1\n")
        assertFalse(PrivacyConsentStore.hasConsent(app))
    }

    @Test
    fun subPackageIdPicksTheFieldItOverrides() {
        assertEquals(Target.AGENT_ID, SubPackageOverride.target("1"))
        assertEquals(Target.PACKAGE_ID, SubPackageOverride.target("2"))
        assertEquals(Target.NONE, SubPackageOverride.target("0"))
        // "0" and null both map to NONE, so the override touches neither id.
        assertEquals(Target.NONE, SubPackageOverride.target(null))
    }

    @Test
    fun activityManagerFinishesTheLastLiveActivityThenAll() {
        val manager = LegendActivityManager.getInstance()
        // The manager is a singleton shared across tests, so it is emptied before anything is
        // added.
        manager.finishAllActivity()
        val first = Robolectric.buildActivity(Activity::class.java).setup().get()
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        val gone = Robolectric.buildActivity(Activity::class.java).setup()
        manager.addActivity(first)
        manager.addActivity(second)
        manager.addActivity(gone.get())
        // The third activity is destroyed after being added. finishActivity() must skip it and
        // finish the last live one, second.
        gone.pause().stop().destroy()

        manager.finishActivity()
        assertTrue(second.isFinishing)
        // Only one activity is finished per finishActivity() call.
        assertFalse(first.isFinishing)
        manager.finishAllActivity()
        assertTrue(first.isFinishing)
    }

    @Test
    fun aBaseDialogKeepsItsWindowFlagsWhenShownAgain() {
        val dialog = BaseDialog(Robolectric.buildActivity(Activity::class.java).setup().get(), android.R.style.Theme_Dialog)
        // Show, dismiss, show again; the flags are read after the second show. Dim-behind must be
        // set and not-focusable must be cleared.
        dialog.show()
        dialog.dismiss()
        dialog.show()
        val flags = dialog.window!!.attributes.flags
        assertEquals(WindowManager.LayoutParams.FLAG_DIM_BEHIND, flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        assertEquals(0, flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}
