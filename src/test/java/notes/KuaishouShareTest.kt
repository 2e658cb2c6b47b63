/*
 * Tests the image share module's method 0, which takes an image path with success and fail
 * callbacks. A path under the app's files folder must reach an installed target app as a content
 * URI that carries a read grant and reads back the same bytes. The failure test runs one call for
 * each error code, in order.
 */
package notes

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KuaishouShareTest {
    private val page = Host.page()
    private val calls = Calls()
    /**
     * Fixed bytes, written to disk and compared after they are read back through the content URI.
     */
    private val bytes = byteArrayOf(-119, 80, 78, 71)

    private fun share(path: String) = Host.call(
        "note-kuaishou-share", 0,
        Host.obj("imagePath" to path, "success" to calls.callback("success"), "fail" to calls.callback("fail"))
    )

    /**
     * Creates the static folder if needed and overwrites the picture each time.
     */
    private fun picture(dir: File) = File(dir, "static/note.png").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun sharesTo(app: String) {
        picture(page.filesDir)
        Host.install(app, Host.launcher(), Host.imageSender())
        // A path starting with a slash is read relative to the app's files folder, where picture()
        // wrote the file.
        share("/static/note.png")
        val started = shadowOf(page).nextStartedActivity
        assertEquals(app, started.`package`)
        val uri = started.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The authority is built from the app package and the module name, and "app_files" is the
        // FileProvider root that covers the files folder.
        assertEquals("content://com.notes.app.note-kuaishou-share.fileprovider/app_files/static/note.png", uri.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Reading through the content resolver proves that the FileProvider serves the real file.
        assertArrayEquals(bytes, page.contentResolver.openInputStream(uri)!!.readBytes())
        assertEquals(listOf("success {\"code\":\"opened\",\"errMsg\":\"\"}"), calls.seen)
    }

    @Test
    fun anImageUnderTheAppFilesReachesKuaishouAsAReadableContentUri() = sharesTo("com.smile.gifmaker")

    @Test
    fun theLiteAppAloneTakesItToo() = sharesTo("com.kuaishou.nebula")

    @Test
    fun eachFailureNamesItsCause() {
        picture(page.filesDir)
        // No target app is installed yet, so the result is "not-installed".
        share("/static/note.png")
        // The app gets a launcher filter only, with no image-send filter, which leads to
        // "unsupported" at the end.
        Host.install("com.smile.gifmaker", Host.launcher())
        share("/static/missing.png")
        // A folder path counts as an invalid image, the same as a missing file.
        share("/static")
        // An absolute cache path has no FileProvider root, so the share fails with FileProvider's
        // message, which the last assertion checks.
        share(picture(page.cacheDir).path)
        share("/static/note.png")
        assertEquals(
            listOf("not-installed", "invalid-image", "invalid-image", "share-failed", "unsupported"),
            calls.seen.map { org.json.JSONObject(it.substringAfter(" ")).getString("code") }
        )
        assertTrue(calls.seen[3].contains("Failed to find configured root that contains"))
    }
}
