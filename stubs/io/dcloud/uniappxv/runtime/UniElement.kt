// Stand-in for the uni-app x runtime (the host): a page element, which the host hands in.
package io.dcloud.uniappxv.runtime

import android.view.View

interface UniElement {
    fun getAndroidView(): View?
}
