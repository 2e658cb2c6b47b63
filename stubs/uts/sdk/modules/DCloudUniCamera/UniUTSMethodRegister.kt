// Stand-in for the runtime's own camera module (uni-camera): it only registers its component and methods.
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.toString

object UniCameraElementRegister {
    fun registerComponent() {
        UTSBridge.components.add("uni-camera")
    }
}

class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("uni-camera") { methodId, _ ->
                throw UTSError("methodId " + methodId.toString(10) + " not found in module uni-camera")
            }
        }
    }
}
