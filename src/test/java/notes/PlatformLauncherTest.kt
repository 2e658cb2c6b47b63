/*
 * Tests the app-launch module: method 0 starts an installed app by package, and method 1 opens the
 * app's store page, falling back to its download URL. Each call reports through success or fail
 * callbacks with a code, and the started intents are read from the page's queue.
 */
package notes

import android.content.Intent
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformLauncherTest {
    private val calls = Calls()

    /**
     * Every call gets recording success and fail callbacks added to its own options.
     */
    private fun options(vararg pairs: Pair<String, Any?>) =
        Host.obj(*pairs, "success" to calls.callback("success"), "fail" to calls.callback("fail"))

    /**
     * Other platforms' fields are sent as empty strings; only the Android package matters here.
     */
    private fun launch(pkg: String) = Host.call(
        "note-platform-launcher", 0,
        options("androidPackage" to pkg, "iosScheme" to "", "harmonyBundleName" to "")
    )

    private fun openStore() = Host.call(
        "note-platform-launcher", 1,
        options("androidPackage" to "com.target.app", "androidDownloadUrl" to "https://example.com/app.apk", "iosAppStoreId" to "", "harmonyStoreUri" to "")
    )

    @Test
    fun launchStartsTheInstalledAppInANewTask() {
        val page = Host.page()
        Host.install("com.target.app", Host.launcher())
        launch("com.target.app")
        val started = shadowOf(page).nextStartedActivity
        // The launch intent may name the app by package or by component, so either one is
        // accepted.
        assertEquals("com.target.app", started.`package` ?: started.component?.packageName)
        // Checks only the new-task bit; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // A package with no launcher activity fails with "not-installed".
        launch("com.absent.app")
        // With no page, a launch fails with "launch-failed" even though the app is installed.
        UTSAndroid.page = null
        launch("com.target.app")
        assertEquals(
            listOf(
                "success {\"code\":\"opened\",\"errMsg\":\"\"}",
                "fail {\"code\":\"not-installed\",\"errMsg\":\"目标应用未安装\"}",
                "fail {\"code\":\"launch-failed\",\"errMsg\":\"无法获取当前页面\"}"
            ),
            calls.seen
        )
    }

    @Test
    fun storeOpensTheStorePageElseTheDownloadUrlElseFails() {
        val page = Host.page()
        // With nothing that can open either link, no activity starts and the call fails.
        openStore()
        assertNull(shadowOf(page).nextStartedActivity)
        // A browser that takes https makes the call fall back to the download URL.
        Host.install("com.browser", Host.viewer("https"))
        openStore()
        assertEquals("https://example.com/app.apk", shadowOf(page).nextStartedActivity.dataString)
        Host.install("com.store", Host.viewer("market"))
        openStore()
        assertEquals("market://details?id=com.target.app", shadowOf(page).nextStartedActivity.dataString)
        assertEquals(listOf("fail", "success", "success"), calls.seen.map { it.substringBefore(" ") })
        assertEquals("launch-failed", org.json.JSONObject(calls.seen[0].substringAfter(" ")).getString("code"))
    }
}
