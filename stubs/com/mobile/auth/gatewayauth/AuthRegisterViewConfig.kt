// Stand-in for the one-click login SDK (a sign-in service): a custom view for the login page.
package com.mobile.auth.gatewayauth

import android.view.View

class AuthRegisterViewConfig private constructor(val view: View?, val rootViewId: Int) {
    class Builder {
        private var view: View? = null
        private var rootViewId = 0

        fun setView(view: View) = apply { this.view = view }
        fun setRootViewId(rootViewId: Int) = apply { this.rootViewId = rootViewId }
        fun build() = AuthRegisterViewConfig(view, rootViewId)
    }
}
