// Stand-in for the one-click login SDK (a sign-in service): the login page, with the registered custom
// views, the login button and the terms checkbox. Its one-click login answers with a token it makes.
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import org.json.JSONObject
import java.util.UUID

/**
 * Without a helper instance the page finishes at once; each registered view is taken from its old
 * parent into a plain RelativeLayout, and of the UI settings only the login button text is used,
 * whereas the SDK lays its page out from them.
 */
open class LoginAuthActivity : Activity() {
    var consent: CheckBox? = null
    private val helper get() = PhoneNumberAuthHelper.current()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val helper = helper ?: return finish()
        val root = RelativeLayout(this)
        for (config in helper.customViews.values) {
            val view = config.view ?: continue
            (view.parent as? ViewGroup)?.removeView(view)
            root.addView(view)
        }
        val bottom = LinearLayout(this)
        bottom.orientation = LinearLayout.VERTICAL
        val login = Button(this)
        login.text = helper.uiConfig?.values?.get("logBtnText") as? String ?: ""
        login.setOnClickListener {
            if (helper.queryCheckBoxIsChecked()) {
                val token = UUID.randomUUID().toString()
                helper.listener?.onTokenSuccess(JSONObject().put("code", "600000").put("token", token).toString())
            }
        }
        bottom.addView(login)
        val consent = CheckBox(this)
        consent.text = "同意服务条款与隐私政策"
        consent.isChecked = helper.queryCheckBoxIsChecked()
        consent.setOnCheckedChangeListener { _, checked -> helper.setProtocolChecked(checked) }
        bottom.addView(consent)
        this.consent = consent
        val params = RelativeLayout.LayoutParams(-1, -2)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        root.addView(bottom, params)
        setContentView(root)
        helper.page = this
        helper.listener?.onTokenSuccess("{\"code\":\"600001\"}")
    }

    @Deprecated("Back closes the page")
    override fun onBackPressed() {
        helper?.listener?.onTokenFailed("{\"code\":\"700000\"}")
        finish()
    }

    override fun onDestroy() {
        if (helper?.page == this) helper?.page = null
        super.onDestroy()
    }
}
