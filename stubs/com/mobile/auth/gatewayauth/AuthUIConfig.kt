// Stand-in for the one-click login SDK (a sign-in service): the login page's settings, kept as given.
package com.mobile.auth.gatewayauth

import android.graphics.drawable.Drawable

/**
 * Each setter only records its argument under a string key, and create copies that map, so later
 * setter calls on the same builder leave a built config unchanged; the page here reads only the
 * button text and the helper only privacyState, whereas the SDK styles its login page from these
 * settings.
 */
class AuthUIConfig private constructor(val values: Map<String, Any?>) {
    class Builder {
        private val values = HashMap<String, Any?>()

        private fun put(key: String, value: Any?) = apply { values[key] = value }

        fun setNavHidden(hidden: Boolean) = put("navHidden", hidden)
        fun setNavColor(color: Int) = put("navColor", color)
        fun setAuthPageActIn(enter: String, exit: String) = put("authPageActIn", listOf(enter, exit))
        fun setAuthPageActOut(enter: String, exit: String) = put("authPageActOut", listOf(enter, exit))
        fun setStatusBarColor(color: Int) = put("statusBarColor", color)
        fun setLightColor(light: Boolean) = put("lightColor", light)
        fun setPageBackgroundDrawable(drawable: Drawable) = put("pageBackground", drawable)
        fun setLogoImgPath(path: String) = put("logoImgPath", path)
        fun setLogoImgDrawable(drawable: Drawable) = put("logoImgDrawable", drawable)
        fun setLogoWidth(width: Int) = put("logoWidth", width)
        fun setLogoHeight(height: Int) = put("logoHeight", height)
        fun setLogoOffsetY(offset: Int) = put("logoOffsetY", offset)
        fun setSloganTextColor(color: Int) = put("sloganTextColor", color)
        fun setSloganTextSizeDp(size: Int) = put("sloganTextSize", size)
        fun setSloganOffsetY(offset: Int) = put("sloganOffsetY", offset)
        fun setNumberColor(color: Int) = put("numberColor", color)
        fun setNumberSizeDp(size: Int) = put("numberSize", size)
        fun setNumFieldOffsetY(offset: Int) = put("numFieldOffsetY", offset)
        fun setLogBtnText(text: String) = put("logBtnText", text)
        fun setLogBtnTextSizeDp(size: Int) = put("logBtnTextSize", size)
        fun setLogBtnTextColor(color: Int) = put("logBtnTextColor", color)
        fun setLogBtnBackgroundDrawable(drawable: Drawable) = put("logBtnBackground", drawable)
        fun setLogBtnHeight(height: Int) = put("logBtnHeight", height)
        fun setLogBtnMarginLeftAndRight(margin: Int) = put("logBtnMargin", margin)
        fun setLogBtnOffsetY(offset: Int) = put("logBtnOffsetY", offset)
        fun setSwitchAccHidden(hidden: Boolean) = put("switchAccHidden", hidden)
        fun setAppPrivacyOne(name: String, url: String) = put("privacyOne", listOf(name, url))
        fun setAppPrivacyTwo(name: String, url: String) = put("privacyTwo", listOf(name, url))
        fun setAppPrivacyColor(base: Int, link: Int) = put("privacyColor", listOf(base, link))
        fun setPrivacyTextSizeDp(size: Int) = put("privacyTextSize", size)
        fun setPrivacyMargin(margin: Int) = put("privacyMargin", margin)
        fun setPrivacyOffsetY_B(offset: Int) = put("privacyOffsetYB", offset)
        fun setPrivacyState(checked: Boolean) = put("privacyState", checked)
        fun create() = AuthUIConfig(HashMap(values))
    }
}
