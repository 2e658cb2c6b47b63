// Stand-in for the uni-app x runtime (the host): the entry through which it registers a plug-in.
package io.dcloud.uts.autoregister

interface UTSAutoRegisterEntry {
    fun registerComponents()
    fun registerMethods()
}
