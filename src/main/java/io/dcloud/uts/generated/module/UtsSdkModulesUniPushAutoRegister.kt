/*
 * Hooks the DCloudUniPush module into UTS auto-registration: methods go through its
 * UniUTSMethodRegister, and no components are registered.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry
import uts.sdk.modules.DCloudUniPush.UniUTSMethodRegister

object UtsSdkModulesUniPushAutoRegister : UTSAutoRegisterEntry {
    override fun registerComponents() {
    }
    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }
}
