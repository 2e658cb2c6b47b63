/*
 * Checks that Host.page() registers each module's methods and that the bridge routes calls by
 * module name and numeric id. It also checks that unknown ids and wrong argument counts throw
 * UTSError with exact messages.
 */
package notes

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @Test
    fun entriesRegisterEveryModuleAndCallsReachTheirMethodsById() {
        // Emptying the bridge first means only the registrations from Host.page() are counted.
        UTSBridge.methods.clear()
        UTSBridge.components.clear()
        Host.page()
        assertEquals(
            setOf("note-aliyun-auth", "note-kuaishou-share", "note-platform-launcher", "note-text-selection", "uni-camera", "uni-push"),
            UTSBridge.methods.keys
        )
        // Of the six modules, only the camera module registers a component.
        assertEquals(setOf("uni-camera"), UTSBridge.components)
        // Called with no argument, method 1 runs and returns false, so a missing argument is
        // accepted while an extra one, below, is rejected.
        assertEquals(false, Host.call("note-text-selection", 1.0))
        val unknown = assertThrows(UTSError::class.java) { Host.call("note-platform-launcher", 2) }
        assertEquals("methodId 2 not found in module note-platform-launcher", unknown.message)
        // Registering a component gives the camera module no method 0.
        val camera = assertThrows(UTSError::class.java) { Host.call("uni-camera", 0) }
        assertEquals("methodId 0 not found in module uni-camera", camera.message)
        // Method 1 of the auth module needs two arguments, so one argument is rejected.
        val count = assertThrows(UTSError::class.java) { Host.call("note-aliyun-auth", 1, 1) }
        assertEquals("replyAliyunAction parameters length error, got 1 parameters", count.message)
        val extra = assertThrows(UTSError::class.java) { Host.call("note-text-selection", 0, null, null) }
        assertEquals("enableNativeTextSelection parameters length error, got 2 parameters", extra.message)
    }
}
