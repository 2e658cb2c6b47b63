/*
 * Hooks the DCloudUniCamera module into UTS auto-registration, unlike the method-only entries also
 * registering a component through UniCameraElementRegister, plus its methods through
 * UniUTSMethodRegister.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry
import uts.sdk.modules.DCloudUniCamera.UniCameraElementRegister
import uts.sdk.modules.DCloudUniCamera.UniUTSMethodRegister

object UtsSdkModulesUniCameraAutoRegister : UTSAutoRegisterEntry {
    override fun registerComponents() {
        UniCameraElementRegister.registerComponent()
    }
    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }
}
