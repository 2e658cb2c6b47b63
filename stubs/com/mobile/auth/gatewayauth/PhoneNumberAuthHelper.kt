// Stand-in for the one-click login SDK (a sign-in service): one helper that keeps what it is given and
// opens the login page.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.content.Intent

/**
 * getInstance keeps one helper and replaces its listener on every call; getLoginToken ignores
 * timeout and only starts the page, unlike the SDK, which bounds its token request by that
 * timeout.
 */
class PhoneNumberAuthHelper private constructor() {
    var listener: TokenResultListener? = null
    var sdkInfo = ""
    var uiConfig: AuthUIConfig? = null
    var dayLight = false
    val customViews = LinkedHashMap<String, AuthRegisterViewConfig>()
    var page: LoginAuthActivity? = null
    private var checked = false

    fun setAuthSDKInfo(info: String) { sdkInfo = info }

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
        checked = config.values["privacyState"] == true
    }

    fun setAuthPageUseDayLight(dayLight: Boolean) { this.dayLight = dayLight }

    fun addAuthRegistViewConfig(key: String, config: AuthRegisterViewConfig) { customViews[key] = config }

    fun removeAuthRegisterViewConfig() = customViews.clear()

    fun queryCheckBoxIsChecked() = checked

    fun setProtocolChecked(checked: Boolean) {
        this.checked = checked
        page?.consent?.isChecked = checked
    }

    fun getLoginToken(context: Context, timeout: Int) {
        context.startActivity(Intent(context, LoginAuthActivity::class.java))
    }

    fun quitLoginPage() {
        page?.finish()
    }

    companion object {
        private var instance: PhoneNumberAuthHelper? = null

        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper {
            val helper = instance ?: PhoneNumberAuthHelper().also { instance = it }
            helper.listener = listener
            return helper
        }

        fun current() = instance
    }
}
