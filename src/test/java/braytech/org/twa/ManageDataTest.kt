package braytech.org.twa

import android.net.Uri

import androidx.browser.customtabs.TrustedWebUtils

import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManageDataTest {
    private val browser = Host.installBrowser()
    private val site = Uri.parse("https://companion.example")

    private fun start() = Robolectric.buildActivity(ManageDataLauncherActivity::class.java).create().get()

    @Test
    fun opensTheBrowsersDataScreenForAVerifiedSite() {
        // Verifying the site first lets validation pass, so the data screen opens.
        browser.verifiedOrigins.add(site)
        val activity = start()
        Host.idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TrustedWebUtils.ACTION_MANAGE_TRUSTED_WEB_ACTIVITY_DATA, intent.action)
        assertEquals(site, intent.data)
        assertEquals(Host.BROWSER, intent.`package`)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedValidationThrows() {
        start()
        // Without a verified origin, the failure surfaces as an exception on the main looper.
        val error = assertThrows(RuntimeException::class.java) { Host.idle() }
        assertEquals("Failed to validate origin $site", error.message)
    }

    @Test
    fun refusedWarmupShowsTheErrorAndFinishes() {
        // A refused warmup ends with the error toast, no started activity and the activity
        // finishing.
        browser.refuseWarmup = true
        val activity = start()
        Host.idle()
        assertEquals(activity.getString(R.string.manage_space_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
