/*
 * Drives SessionLauncher directly with a WrapperSplashStrategy. launch() wraps an 8 by 8 bitmap in
 * a splash, runs SessionLauncher with a new FallbackLauncher and idles once. The tests then check
 * the splash file transfer, the launched intent, the stored token, the fallback view intent and
 * the quality-enforcement callback. Two further tests give LaunchStepRunnable WorkManager
 * arguments to reschedule a job, and use SessionTokenStore as the EmojiCompat loader to check the
 * failure when no font provider exists.
 */
package braytech.org.twa

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64

import androidx.browser.trusted.Token
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import androidx.browser.trusted.splashscreens.SplashScreenParamKey
import androidx.browser.trusted.splashscreens.SplashScreenVersion
import androidx.emoji2.text.EmojiCompat
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.workers.DiagnosticsWorker

import fallback.FallbackLauncher

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import splash.WrapperSplashStrategy

import tasks.ActionRunnable

import twa.TwaIntentBuilder
import twa.launcher.LaunchStepRunnable
import twa.launcher.SessionLauncher
import twa.launcher.SessionTokenStore

@RunWith(RobolectricTestRunner::class)
class SessionLauncherTest {
    private val browser = Host.installBrowser()
    /**
     * The activity is built but not created, so these tests drive SessionLauncher themselves.
     */
    private val activity = Robolectric.buildActivity(LauncherActivity::class.java).get()
    private val site = Uri.parse("https://companion.example")
    /**
     * The token is stored in this preferences file under the key
     * SharedPreferencesTokenStore.TOKEN.
     */
    private val tokens = activity.getSharedPreferences("com.google.androidbrowserhelper", 0)

    private fun launch(provider: String?, authority: String?): WrapperSplashStrategy {
        val image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val splash = WrapperSplashStrategy(activity, image, authority, provider)
        SessionLauncher(activity, provider).launch(TwaIntentBuilder(site), splash, ActionRunnable(0, activity), FallbackLauncher())
        Host.idle()
        return splash
    }

    @Test
    fun sendsTheSplashImageThenLaunchesAndStoresTheToken() {
        val splash = launch(Host.BROWSER, "braytech.org.twa.fileprovider")
        // The splash image transfer finishes on its own task. Waiting on it and then idling lets
        // its completion reach the main looper, after which transferTask is cleared.
        splash.transferTask!!.task.get(5, TimeUnit.SECONDS)
        Host.idle()
        assertNull(splash.transferTask)
        assertEquals(1, browser.receivedFiles.size)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(site, intent.data)
        val params = intent.getBundleExtra(TrustedWebActivityIntentBuilder.EXTRA_SPLASH_SCREEN_PARAMS)!!
        assertEquals(SplashScreenVersion.V1, params.getString(SplashScreenParamKey.KEY_VERSION))
        assertTrue(activity.isFinishing)

        val token = tokens.getString("SharedPreferencesTokenStore.TOKEN", null)!!
        val expected = Token.create(Host.BROWSER, activity.packageManager)!!.serialize()
        // The stored value is the serialized token in Base64 with no padding and no line breaks.
        // Both decoding and the check for = and newline confirm this.
        assertTrue(expected.contentEquals(Base64.decode(token, Base64.NO_PADDING or Base64.NO_WRAP)))
        assertFalse(token.contains('=') || token.contains('\n'))
        // Saving null removes the key rather than storing an empty value.
        SessionTokenStore(activity, 0).saveToken(null)
        assertFalse(tokens.contains("SharedPreferencesTokenStore.TOKEN"))
    }

    @Test
    fun withoutAuthorityLaunchesWithoutSplash() {
        launch(Host.BROWSER, null)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(site, intent.data)
        assertFalse(intent.hasExtra(TrustedWebActivityIntentBuilder.EXTRA_SPLASH_SCREEN_PARAMS))
        assertTrue(browser.receivedFiles.isEmpty())
    }

    @Test
    fun withoutProviderFallsBackToTheWebPage() {
        launch(null, "braytech.org.twa.fileprovider")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(site, intent.data)
        // No package is set: the fallback uses a plain view intent that any browser may handle.
        assertNull(intent.`package`)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun qualityEnforcementCrashEndsTheApp() {
        launch(Host.BROWSER, null)
        val reason = Bundle().apply { putString("crash_reason", "Digital asset links failed") }
        // A crash call without crash_reason returns an empty bundle and does nothing. An unknown
        // callback name reports success false even when it carries a reason.
        assertEquals(Bundle.EMPTY, browser.lastCallback().extraCallbackWithResult("quality_enforcement.crash", Bundle()))
        assertFalse(browser.lastCallback().extraCallbackWithResult("other", reason)!!.getBoolean("success"))
        Host.idle()
        // The crash is raised on the main looper, so it surfaces from the next idle() with the
        // reason as its message.
        assertTrue(browser.lastCallback().extraCallbackWithResult("quality_enforcement.crash", reason)!!.getBoolean("success"))
        val error = assertThrows(RuntimeException::class.java) { Host.idle() }
        assertEquals("Digital asset links failed", error.message)
    }

    @Test
    fun reschedulesWork() {
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, Configuration.Builder().build())
        val workManager = WorkManagerImpl.getInstance(context)
        // The one-hour delay keeps the job pending, so its id can be compared before and after.
        val request = OneTimeWorkRequest.Builder(DiagnosticsWorker::class.java).setInitialDelay(1, TimeUnit.HOURS).build()
        workManager.enqueue(request).result.get(5, TimeUnit.SECONDS)
        val jobs = context.getSystemService(android.app.job.JobScheduler::class.java)!!
        val jobBefore = jobs.allPendingJobs.single().id
        val database = workManager.workDatabase
        // The database work runs on another thread because Room refuses queries on the main thread
        // by default.
        Executors.newSingleThreadExecutor().submit {
            database.workSpecDao().markWorkSpecScheduled(request.stringId, -1)
            LaunchStepRunnable(workManager.schedulers, WorkGenerationalId(request.stringId, 0),
                workManager.configuration, database, 2).run()
        }.get(5, TimeUnit.SECONDS)
        // A different pending id shows the job was scheduled again rather than left as it was.
        assertNotEquals(jobBefore, jobs.allPendingJobs.single().id)
    }

    @Test
    fun emojiLoadFailsWithoutAFontProvider() {
        var failure: Throwable? = null
        // SessionTokenStore(activity, 1) serves as the EmojiCompat metadata loader here.
        EmojiCompat.init(object : EmojiCompat.Config(SessionTokenStore(activity, 1)) {}.registerInitCallback(
            object : EmojiCompat.InitCallback() {
                override fun onFailed(throwable: Throwable?) {
                    failure = throwable
                }
            }))
        // The failure arrives asynchronously, so the test polls until the callback has stored it.
        Host.idleUntil { failure != null }
        assertEquals(EmojiCompat.LOAD_STATE_FAILED, EmojiCompat.get().loadState)
        assertEquals("EmojiCompat font provider not available on this device.", failure!!.message)
    }
}
