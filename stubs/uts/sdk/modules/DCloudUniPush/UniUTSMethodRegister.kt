// Stand-in for the runtime's own push module (uni-push): it only registers its methods.
package uts.sdk.modules.DCloudUniPush

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.toString

class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("uni-push") { methodId, _ ->
                throw UTSError("methodId " + methodId.toString(10) + " not found in module uni-push")
            }
        }
    }
}
