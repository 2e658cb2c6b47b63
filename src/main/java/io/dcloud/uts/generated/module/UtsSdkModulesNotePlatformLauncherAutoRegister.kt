/*
 * Hooks the notePlatformLauncher module into UTS auto-registration: registerMethods forwards to
 * its UniUTSMethodRegister, and registerComponents registers nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry
import uts.sdk.modules.notePlatformLauncher.UniUTSMethodRegister

object UtsSdkModulesNotePlatformLauncherAutoRegister : UTSAutoRegisterEntry {
    override fun registerComponents() {
    }
    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }
}
