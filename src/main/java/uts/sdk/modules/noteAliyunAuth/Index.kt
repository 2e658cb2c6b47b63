/*
 * Drives the phone-number one-click login page of PhoneNumberAuthHelper and reports its outcome
 * through options.complete. authorizeAliyun closes any earlier session and creates the helper on
 * the UI thread. It then has applyLoginTheme style the page and add an SMS dialog and a row of
 * other login methods; token results reach the listener passed to getInstance. Buttons on the
 * themed page go through perform, which hands a LoginAction to the app via sendLoginAction, and
 * the app answers with replyAliyunAction, matched by action id. The generation and action-id
 * counters make late callbacks harmless, and closeAliyunAuthorization ends a session by bumping
 * generation, running the theme's cleanup and quitting the page.
 */
package uts.sdk.modules.noteAliyunAuth

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times
import io.dcloud.uts.toString
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Builds the rounded field background shared by the mobile field and the code row; scale turns dp
 * into pixels, so at density 3 the corner radius is 36 px and the stroke 3 px.
 */
private fun inputBackground(scale: (Number) -> Int): GradientDrawable {
    val background = GradientDrawable()
    background.setColor(Color.parseColor("#f4f8f6"))
    background.setCornerRadius(scale(12).toFloat())
    background.setStroke(scale(1), Color.parseColor("#e1eae5"))
    return background
}

/**
 * Puts a message in the SMS dialog's status line and, when that dialog isn't on screen, also shows
 * it as a toast, so the user sees it either way.
 */
private fun notify(
    statusText: TextView,
    dialogRef: Ref.ObjectRef<Dialog?>,
    activity: Activity,
    message: String
) {
    statusText.setText(message)
    // An empty message hides the line.
    statusText.setVisibility(if (message.length > 0) View.VISIBLE else View.GONE)
    val dialog = dialogRef.element
    // While the dialog is showing, its status line is already visible, so the toast is skipped to
    // avoid showing the message twice.
    if (dialog != null && dialog.isShowing()) return
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}

/**
 * Recomputes every SMS control from the shared busy, countdown and SMS-required cells; the views
 * don't watch those cells, so each change to them is followed by a call here. For example, with
 * countdown 42 and not busy the send button reads "42秒后重发", is grey and disabled, while both
 * inputs and the login button stay enabled.
 */
private fun updateControls(
    loginButton: TextView,
    busyRef: Ref.BooleanRef,
    sendButton: TextView,
    countdownRef: Ref.ObjectRef<Number>,
    hint: Int,
    mobileInput: EditText,
    codeInput: EditText,
    smsRequiredRef: Ref.BooleanRef
) {
    loginButton.setAlpha(if (busyRef.element) 0.65f else 1f)
    sendButton.setTextColor(
        if (countdownRef.element <= 0 && !busyRef.element) Color.parseColor(
            "#149b5c"
        ) else hint
    )
    mobileInput.setEnabled(!busyRef.element)
    codeInput.setEnabled(!busyRef.element)
    loginButton.setEnabled(!busyRef.element)
    // Sending is allowed only at a countdown of exactly 0; the countdown task never lets it drop
    // below 0.
    sendButton.setEnabled(!busyRef.element && numberEquals(countdownRef.element, 0))
    sendButton.setText(if (countdownRef.element > 0) countdownRef.element.toString(10) + "秒后重发" else "获取验证码")
    // smsRequiredRef turns true after a reply with requiresSms, and nothing in this code resets
    // it, so the bind label stays for the rest of the session.
    loginButton.setText(if (smsRequiredRef.element) "验证并绑定微信" else "验证码登录")
}

/**
 * Finds the live LoginAuthActivity above a view, so the SMS dialog can sit on the authorization
 * page rather than on the app's own activity. Each step checks the current view's context, then
 * moves to its parent; if the top of the view tree is reached first, for example when the view
 * isn't attached yet, the result is null.
 */
private fun findAuthorizationActivity(view: ViewGroup): Activity? {
    var current: View? = view
    while (current != null) {
        var context = current.getContext()
        // Unwrap down to the activity hosting the view.
        while (context is ContextWrapper && context !is Activity) {
            context = context.baseContext
        }
        if (context is LoginAuthActivity && !context.isFinishing()) return context
        val parent = current.getParent()
        // A parent that isn't a View, such as the view root, ends the walk.
        current = if (parent is View) parent else null
    }
    return null
}

/**
 * Abandons the request in flight: bumping the id makes perform's reply callback and timeout task
 * treat it as stale, and the pending timeout is removed. A "cancel-action" is sent only if a
 * request was busy, and its reply is ignored. Busy ends false so perform can start again; callers
 * refresh the controls themselves.
 */
private fun cancelPending(
    requestIdRef: Ref.ObjectRef<Number>,
    timeoutRef: Ref.ObjectRef<UiTask?>,
    handler: Handler,
    busyRef: Ref.BooleanRef,
    action: (LoginAction, (LoginActionReply) -> Unit) -> Unit
) {
    requestIdRef.element++
    if (timeoutRef.element != null) handler.removeCallbacks(timeoutRef.element!!)
    timeoutRef.element = null
    if (busyRef.element) action(
        LoginAction(kind = "cancel-action", mobile = "", code = "", acceptedTerms = false)
    ) { _ -> }
    busyRef.element = false
}

/**
 * Starts one login step of the given kind and keeps at most one step in flight. It marks the UI
 * busy under a fresh request id, arms a 25-second timeout and hands a LoginAction to action. The
 * reply removes the timeout, while the timeout and the failure path bump the id, so only the first
 * of the three takes effect.
 */
private fun perform(
    sessionActiveRef: Ref.BooleanRef,
    busyRef: Ref.BooleanRef,
    countdownRef: Ref.ObjectRef<Number>,
    helper: PhoneNumberAuthHelper,
    requestIdRef: Ref.ObjectRef<Number>,
    timeoutRef: Ref.ObjectRef<UiTask?>,
    handler: Handler,
    action: (LoginAction, (LoginActionReply) -> Unit) -> Unit,
    mobileInput: EditText,
    codeInput: EditText,
    statusText: TextView,
    dialogRef: Ref.ObjectRef<Dialog?>,
    activity: Activity,
    loginButton: TextView,
    sendButton: TextView,
    hint: Int,
    smsRequiredRef: Ref.BooleanRef,
    countdownTaskRef: Ref.ObjectRef<UiTask?>,
    scale: (Number) -> Int,
    ink: Int,
    fields: LinearLayout,
    consent: CheckBox,
    density: Float,
    anchor: LinearLayout,
    kind: String
) {
    // && binds tighter than ||, so the countdown blocks only "send-code"; a closed session or a
    // request in flight blocks every kind.
    if (!sessionActiveRef.element || busyRef.element || kind == "send-code" && countdownRef.element > 0) return
    // Consent is read from the helper's own privacy checkbox, not from the dialog's consent box.
    if (!helper.queryCheckBoxIsChecked()) {
        notify(statusText, dialogRef, activity, "请先勾选服务条款、隐私政策及运营商协议")
        return
    }
    // The local copy of the new id is what the timeout and reply closures compare against later.
    requestIdRef.element++
    val requestId = requestIdRef.element
    busyRef.element = true
    notify(statusText, dialogRef, activity, if (kind == "wechat-login") "正在微信授权…" else "正在处理…")
    updateControls(
        loginButton,
        busyRef,
        sendButton,
        countdownRef,
        hint,
        mobileInput,
        codeInput,
        smsRequiredRef
    )
    // Results belonging to an older request or a closed page are ignored.
    val timeoutTask = UiTask({
        if (!sessionActiveRef.element || !numberEquals(requestId, requestIdRef.element)) return@UiTask
        // Busy is still true here, so cancelPending also sends a "cancel-action" before the user
        // is told to retry.
        cancelPending(requestIdRef, timeoutRef, handler, busyRef, action)
        notify(statusText, dialogRef, activity, "暂未收到响应，请重试")
        updateControls(
            loginButton,
            busyRef,
            sendButton,
            countdownRef,
            hint,
            mobileInput,
            codeInput,
            smsRequiredRef
        )
    })
    timeoutRef.element = timeoutTask
    handler.postDelayed(timeoutTask, 25000)
    try {
        // The input text is read once here, so edits made while the request is in flight don't
        // reach it; acceptedTerms is true because the checkbox was checked above.
        action(
            LoginAction(
                kind = kind,
                mobile = mobileInput.getText()?.toString(10) ?: "",
                code = codeInput.getText()?.toString(10) ?: "",
                acceptedTerms = true
            )
        ) { loginReply ->
            activity.runOnUiThread {
                // The reply is handled on the UI thread because it touches views and the shared
                // cells.
                if (!sessionActiveRef.element || !numberEquals(requestId, requestIdRef.element)) return@runOnUiThread
                if (timeoutRef.element != null) handler.removeCallbacks(timeoutRef.element!!)
                timeoutRef.element = null
                busyRef.element = false
                // openSmsDialog runs before notify: it clears the status line, and once the dialog
                // is showing, notify writes the reply message into it instead of raising a toast.
                // Its own cancelPending is harmless here because busy is already false.
                if (loginReply.requiresSms == true) {
                    smsRequiredRef.element = true
                    openSmsDialog(
                        sessionActiveRef,
                        dialogRef,
                        activity,
                        scale,
                        ink,
                        hint,
                        fields,
                        consent,
                        helper,
                        statusText,
                        density,
                        requestIdRef,
                        timeoutRef,
                        handler,
                        busyRef,
                        action,
                        anchor,
                        loginButton,
                        sendButton,
                        countdownRef,
                        mobileInput,
                        codeInput,
                        smsRequiredRef
                    )
                }
                notify(statusText, dialogRef, activity, loginReply.message)
                if (loginReply.ok && kind == "send-code") {
                    // The countdown is clamped to 1–300 seconds, with 60 as the default:
                    // retryAfter 0 gives 1, 900 gives 300 and a missing value gives 60.
                    countdownRef.element = Math.max(
                        1,
                        Math.min(300, loginReply.retryAfter ?: 60)
                    )
                    // Removing the task first keeps a single tick chain running even if an earlier
                    // countdown was still ticking.
                    handler.removeCallbacks(countdownTaskRef.element!!)
                    handler.postDelayed(countdownTaskRef.element!!, 1000)
                }
                updateControls(
                    loginButton,
                    busyRef,
                    sendButton,
                    countdownRef,
                    hint,
                    mobileInput,
                    codeInput,
                    smsRequiredRef
                )
            }
        }
    } catch (error: Throwable) {
        // Reached when action throws before returning; busy is still true, so cancelPending also
        // sends a "cancel-action".
        cancelPending(requestIdRef, timeoutRef, handler, busyRef, action)
        notify(statusText, dialogRef, activity, "登录请求未能发起，请重试")
        updateControls(
            loginButton,
            busyRef,
            sendButton,
            countdownRef,
            hint,
            mobileInput,
            codeInput,
            smsRequiredRef
        )
    }
}

/**
 * Shows the SMS login dialog over the authorization page, creating it on first use and reusing it
 * after that. Any request in flight is cancelled first. The consent box is synced from the helper,
 * the status line cleared and the controls refreshed before the dialog shows. If no live
 * authorization activity is found, or show throws, the user is told to re-enter the login page and
 * nothing opens.
 */
private fun openSmsDialog(
    sessionActiveRef: Ref.BooleanRef,
    dialogRef: Ref.ObjectRef<Dialog?>,
    activity: Activity,
    scale: (Number) -> Int,
    ink: Int,
    hint: Int,
    fields: LinearLayout,
    consent: CheckBox,
    helper: PhoneNumberAuthHelper,
    statusText: TextView,
    density: Float,
    requestIdRef: Ref.ObjectRef<Number>,
    timeoutRef: Ref.ObjectRef<UiTask?>,
    handler: Handler,
    busyRef: Ref.BooleanRef,
    action: (LoginAction, (LoginActionReply) -> Unit) -> Unit,
    anchor: LinearLayout,
    loginButton: TextView,
    sendButton: TextView,
    countdownRef: Ref.ObjectRef<Number>,
    mobileInput: EditText,
    codeInput: EditText,
    smsRequiredRef: Ref.BooleanRef
) {
    if (!sessionActiveRef.element) return
    cancelPending(requestIdRef, timeoutRef, handler, busyRef, action)
    // The dialog is built once per session, and the shared fields view is placed inside it only
    // then, so it never gets a second parent.
    if (dialogRef.element == null) {
        val hostActivity = findAuthorizationActivity(anchor)
        if (hostActivity == null) {
            notify(statusText, dialogRef, activity, "暂时无法打开验证码弹窗，请重新进入登录页")
            return
        }
        val dialog = Dialog(hostActivity)
        val panel = LinearLayout(activity)
        panel.setOrientation(LinearLayout.VERTICAL)
        panel.setPadding(scale(24), scale(20), scale(24), scale(22))
        val panelBackground = GradientDrawable()
        panelBackground.setColor(Color.WHITE)
        panelBackground.setCornerRadius(scale(20).toFloat())
        panel.setBackground(panelBackground)
        val header = LinearLayout(activity)
        header.setOrientation(LinearLayout.HORIZONTAL)
        val title = TextView(activity)
        title.setText("验证码登录")
        title.setTextSize(20f)
        title.setTypeface(Typeface.DEFAULT_BOLD)
        title.setTextColor(ink)
        title.setGravity(Gravity.CENTER_VERTICAL)
        header.addView(title, LinearLayout.LayoutParams(0, scale(44), 1f))
        val close = TextView(activity)
        close.setText("×")
        close.setContentDescription("关闭验证码弹窗")
        close.setTextSize(26f)
        close.setTextColor(hint)
        close.setGravity(Gravity.CENTER)
        // The close button goes through dismiss, so it runs the same dismiss listener as a tap
        // outside the dialog.
        close.setOnClickListener(MethodClick { dialog.dismiss() })
        header.addView(close, LinearLayout.LayoutParams(scale(40), scale(44)))
        val closeBackground = GradientDrawable()
        closeBackground.setColor(Color.parseColor("#f2f5f3"))
        closeBackground.setCornerRadius(scale(20).toFloat())
        close.setBackground(closeBackground)
        panel.addView(header)
        val subtitle = TextView(activity)
        subtitle.setText("输入手机号，获取短信验证码")
        subtitle.setTextColor(hint)
        subtitle.setTextSize(13f)
        val subtitleParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(24))
        subtitleParams.topMargin = scale(4)
        subtitleParams.bottomMargin = scale(20)
        panel.addView(subtitle, subtitleParams)
        panel.addView(fields)
        val scroll = ScrollView(hostActivity)
        scroll.addView(panel)
        dialog.setContentView(scroll)
        dialog.setCanceledOnTouchOutside(true)
        // Every dismissal drops the request in flight; once the session has ended, the cleanup has
        // already done that, so the listener returns early.
        dialog.setOnDismissListener(DismissAction {
            if (!sessionActiveRef.element) return@DismissAction
            cancelPending(requestIdRef, timeoutRef, handler, busyRef, action)
            updateControls(
                loginButton,
                busyRef,
                sendButton,
                countdownRef,
                hint,
                mobileInput,
                codeInput,
                smsRequiredRef
            )
        })
        dialogRef.element = dialog
    }
    // The box mirrors the helper's checkbox each time the dialog opens, since perform reads
    // consent from the helper.
    consent.setChecked(helper.queryCheckBoxIsChecked())
    statusText.setText("")
    statusText.setVisibility(View.GONE)
    updateControls(
        loginButton,
        busyRef,
        sendButton,
        countdownRef,
        hint,
        mobileInput,
        codeInput,
        smsRequiredRef
    )
    try {
        dialogRef.element!!.show()
    } catch (error: Throwable) {
        notify(statusText, dialogRef, activity, "验证码弹窗打开失败，请重新进入登录页")
        return
    }
    val dialogWindow = dialogRef.element!!.getWindow()
    if (dialogWindow != null) {
        // A transparent window background lets the panel's rounded white drawable show its
        // corners.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent)
        // The width is min(420, screen width in dp minus 32) dp, and the height wraps its content.
        // For example, a 360 dp wide screen gives 328 dp, which is 984 px at density 3.
        dialogWindow.setLayout(
            scale(Math.min(420, activity.resources.displayMetrics.widthPixels / density - 32)),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The dialog resizes instead of being covered by the keyboard.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Force dark is switched off on API 29 and later so the dialog keeps its light colours.
        if (Build.VERSION.SDK_INT >= 29) dialogWindow.getDecorView().setForceDarkAllowed(false)
    }
}

/**
 * Adds a centred text view to the authorization page as a registered custom view under key and
 * returns it. Its height and top margin go through shrink and then scale; for example, top 169 on
 * a 640 dp screen at density 3 becomes round(169 × 0.842) = 142 dp, or 426 px.
 */
private fun label(
    activity: Activity,
    heightRatio: Number,
    scale: (Number) -> Int,
    shrink: (Number) -> Number,
    helper: PhoneNumberAuthHelper,
    key: String,
    text: String,
    top: Number,
    size: Number,
    color: Int
): TextView {
    val view = TextView(activity)
    view.setText(text)
    // The text scales with the height ratio but never goes below 12 sp. For example,
    // 27 × 0.8 = 21.6, while 13 × 0.8 = 10.4 becomes 12.
    view.setTextSize(Math.max(12, size * heightRatio).toFloat())
    view.setTextColor(color)
    view.setGravity(Gravity.CENTER)
    view.addOnAttachStateChangeListener(LightSurface())
    if (key == "brand") view.setTypeface(Typeface.DEFAULT_BOLD)
    val param = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(shrink(36)))
    param.topMargin = scale(shrink(top))
    view.setLayoutParams(param)
    helper.addAuthRegistViewConfig(
        key,
        AuthRegisterViewConfig.Builder().setView(view).setRootViewId(0).build()
    )
    return view
}

/**
 * Adds one tappable tile, a 48 dp icon over a label, to the other-methods container. The kind
 * "sms" opens the SMS dialog; every other kind cancels the request in flight, closes the dialog if
 * it is showing and runs perform with "wechat-login".
 */
private fun method(
    activity: Activity,
    ink: Int,
    scale: (Number) -> Int,
    hint: Int,
    container: LinearLayout,
    fields: LinearLayout,
    dialogRef: Ref.ObjectRef<Dialog?>,
    consent: CheckBox,
    helper: PhoneNumberAuthHelper,
    statusText: TextView,
    density: Float,
    requestIdRef: Ref.ObjectRef<Number>,
    timeoutRef: Ref.ObjectRef<UiTask?>,
    handler: Handler,
    busyRef: Ref.BooleanRef,
    action: (LoginAction, (LoginActionReply) -> Unit) -> Unit,
    loginButton: TextView,
    sendButton: TextView,
    countdownRef: Ref.ObjectRef<Number>,
    mobileInput: EditText,
    codeInput: EditText,
    smsRequiredRef: Ref.BooleanRef,
    sessionActiveRef: Ref.BooleanRef,
    countdownTaskRef: Ref.ObjectRef<UiTask?>,
    label: String,
    iconName: String,
    iconColor: Int,
    kind: String
) {
    val item = LinearLayout(activity)
    item.setOrientation(LinearLayout.VERTICAL)
    item.setGravity(Gravity.CENTER_HORIZONTAL)
    item.setLayoutParams(LinearLayout.LayoutParams(scale(100), ViewGroup.LayoutParams.MATCH_PARENT))
    val icon = ImageView(activity)
    val iconBackground = GradientDrawable()
    iconBackground.setColor(iconColor)
    iconBackground.setCornerRadius(scale(24).toFloat())
    icon.setBackground(iconBackground)
    // The WeChat icon has no padding, so its image fills the 48 dp tile; the others sit 12 dp
    // inside their tinted backgrounds.
    val pad = if (iconName == "note_auth_wechat") 0 else scale(12)
    icon.setPadding(pad, pad, pad, pad)
    // getIdentifier returns 0 when the app has no drawable of that name, which selects the
    // fallbacks below.
    var id = activity.resources.getIdentifier(iconName, "drawable", activity.packageName)
    if (id != 0) icon.setImageResource(id)
    else if (iconName == "note_auth_wechat") {
        // A logo file that can't be decoded leaves the icon with just its background.
        val logoAbsPath = UTSAndroid.convert2AbsFullPath("/static/images/login-wechat.png")
        val logo = BitmapFactory.decodeFile(logoAbsPath)
        if (logo != null) icon.setImageBitmap(logo)
    } else icon.setImageResource(
        if (iconName == "note_auth_phone") android.R.drawable.ic_menu_call else android.R.drawable.ic_dialog_email
    )
    icon.setLayoutParams(LinearLayout.LayoutParams(scale(48), scale(48)))
    item.addView(icon)
    val labelView = TextView(activity)
    labelView.setText(label)
    labelView.setTextColor(hint)
    labelView.setTextSize(12f)
    labelView.setGravity(Gravity.CENTER)
    labelView.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(32)))
    item.addView(labelView)
    item.setContentDescription(label)
    item.setOnClickListener(MethodClick({
        if (kind == "sms") openSmsDialog(
            sessionActiveRef,
            dialogRef,
            activity,
            scale,
            ink,
            hint,
            fields,
            consent,
            helper,
            statusText,
            density,
            requestIdRef,
            timeoutRef,
            handler,
            busyRef,
            action,
            container,
            loginButton,
            sendButton,
            countdownRef,
            mobileInput,
            codeInput,
            smsRequiredRef
        )
        else {
            // perform returns early while busy, so clearing the request first lets a WeChat tap
            // take over from an SMS request still in flight.
            cancelPending(requestIdRef, timeoutRef, handler, busyRef, action)
            // Dismissing also runs the dialog's dismiss listener, which cancels again; with busy
            // already false, that only bumps the id.
            if (dialogRef.element != null && dialogRef.element!!.isShowing()) dialogRef.element!!.dismiss()
            perform(
                sessionActiveRef,
                busyRef,
                countdownRef,
                helper,
                requestIdRef,
                timeoutRef,
                handler,
                action,
                mobileInput,
                codeInput,
                statusText,
                dialogRef,
                activity,
                loginButton,
                sendButton,
                hint,
                smsRequiredRef,
                countdownTaskRef,
                scale,
                ink,
                fields,
                consent,
                density,
                container,
                "wechat-login"
            )
        }
    }))
    container.addView(item)
}

/**
 * Styles the helper's authorization page, registers the brand labels and the other-methods row,
 * and builds the SMS form. The form's shared state lives in Ref cells captured by every closure
 * below. Vertical offsets are design values in dp that pass through shrink on short screens. The
 * returned function ends the session: it marks it inactive, invalidates the request in flight,
 * stops the countdown and timeout tasks and dismisses the dialog.
 */
fun applyLoginTheme(
    activity: Activity,
    helper: PhoneNumberAuthHelper,
    showWechat: Boolean,
    action: (LoginAction, (LoginActionReply) -> Unit) -> Unit
): () -> Unit {
    val density = activity.getResources().getDisplayMetrics().density
    // For example, a 640 dp tall screen gives heightRatio = 640 / 760 ≈ 0.84, so shrink(494) = 416.
    // Screens 760 dp or taller keep heightRatio at 1.
    val screenHeightDp = activity.getResources().getDisplayMetrics().heightPixels / density
    // Shrinks vertical offsets on screens shorter than 760dp.
    val heightRatio = Math.min(1.0, screenHeightDp / 760.0)
    // For example, at density 3, scale(48) = 144 px.
    fun scale(value: Number): Int = Math.round(value * density).toInt()
    // shrink scales design offsets by the height ratio; scale converts dp to pixels. label
    // combines both as scale(shrink(n)).
    fun shrink(value: Number): Int = Math.round(value * heightRatio).toInt()
    val green = Color.parseColor("#14c96f")
    val paleGreen = Color.parseColor("#effcf8")
    val ink = Color.parseColor("#282828")
    val hint = Color.parseColor("#7d8b83")
    val buttonBackground = GradientDrawable()
    buttonBackground.setColor(green)
    buttonBackground.setCornerRadius(scale(28).toFloat())
    val background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(
            paleGreen,
            paleGreen,
            Color.WHITE,
            Color.WHITE
        )
    )
    // Custom views registered by an earlier call are removed first so they don't pile up when the
    // theme is applied again.
    helper.removeAuthRegisterViewConfig()
    helper.setAuthPageUseDayLight(true)
    val logoAbsPath = UTSAndroid.convert2AbsFullPath("/static/images/login-brand-logo.png")
    val logo = BitmapFactory.decodeFile(logoAbsPath)
    // Logo, slogan, number and login-button offsets go through shrink, while the button height,
    // margins and text sizes stay fixed; on a 640 dp screen the button offset 372 becomes 313.
    val builder = AuthUIConfig.Builder()
        .setNavHidden(true).setNavColor(paleGreen)
        .setAuthPageActIn("note_auth_no_anim", "note_auth_no_anim")
        .setAuthPageActOut("note_auth_no_anim", "note_auth_no_anim")
        .setStatusBarColor(paleGreen).setLightColor(true).setPageBackgroundDrawable(background)
        .setLogoImgPath("note_auth_logo")
        .setLogoWidth(shrink(76)).setLogoHeight(shrink(76)).setLogoOffsetY(shrink(76))
        .setSloganTextColor(hint).setSloganTextSizeDp(13).setSloganOffsetY(shrink(272))
        .setNumberColor(ink).setNumberSizeDp(28).setNumFieldOffsetY(shrink(310))
        .setLogBtnText("本机号码一键登录").setLogBtnTextSizeDp(16).setLogBtnTextColor(Color.WHITE)
        .setLogBtnBackgroundDrawable(buttonBackground).setLogBtnHeight(48)
        .setLogBtnMarginLeftAndRight(24).setLogBtnOffsetY(shrink(372))
        .setSwitchAccHidden(true)
        .setAppPrivacyOne("服务条款", "https://legal.example/service-terms.html")
        .setAppPrivacyTwo("隐私政策", "https://legal.example/privacy-policy.html")
        .setAppPrivacyColor(hint, green).setPrivacyTextSizeDp(12)
        .setPrivacyMargin(24).setPrivacyOffsetY_B(28).setPrivacyState(false)
    if (logo != null) builder.setLogoImgDrawable(
        BitmapDrawable(
            activity.getResources(),
            logo
        )
    )
    helper.setAuthUIConfig(builder.create())
    label(activity, heightRatio, ::scale, ::shrink, helper, "brand", "墨页", 169, 27, ink)
    label(
        activity,
        heightRatio,
        ::scale,
        ::shrink,
        helper,
        "tagline",
        "一个专业的笔记平台",
        210,
        13,
        hint
    )
    label(
        activity,
        heightRatio,
        ::scale,
        ::shrink,
        helper,
        "other-method-title",
        "其他登录方式",
        450,
        13,
        hint
    )

    // The row of other login methods sits at design offset 494, below the "其他登录方式" title at 450.
    val container = LinearLayout(activity)
    container.setOrientation(LinearLayout.HORIZONTAL)
    container.setGravity(Gravity.CENTER)
    val containerParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(96))
    containerParams.topMargin = scale(shrink(494))
    container.setLayoutParams(containerParams)
    // State shared by every closure built here: sessionActive gates all callbacks after cleanup,
    // busy and requestId track the one request in flight, countdown is the resend delay in
    // seconds, and dialogRef holds the SMS dialog once it has been created.
    val sessionActiveRef = Ref.BooleanRef()
    sessionActiveRef.element = true
    val busyRef = Ref.BooleanRef()
    val countdownRef = Ref.ObjectRef<Number>()
    countdownRef.element = 0
    val smsRequiredRef = Ref.BooleanRef()
    val requestIdRef = Ref.ObjectRef<Number>()
    requestIdRef.element = 0
    val timeoutRef = Ref.ObjectRef<UiTask?>()
    val dialogRef = Ref.ObjectRef<Dialog?>()
    val countdownTaskRef = Ref.ObjectRef<UiTask?>()
    // Handler on the main looper for the timeout and countdown tasks, so they run on the UI thread
    // with the views they update.
    val handler = Handler(Looper.getMainLooper())
    val fields = LinearLayout(activity)
    fields.setOrientation(LinearLayout.VERTICAL)

    // The form is shown inside the SMS dialog, not on the authorization page itself.
    val mobileInput = EditText(activity)
    mobileInput.setHint("请输入手机号")
    mobileInput.setSingleLine(true)
    // The mobile number is limited to 11 characters below.
    mobileInput.setInputType(InputType.TYPE_CLASS_PHONE)
    mobileInput.setTextColor(ink)
    mobileInput.setHintTextColor(hint)
    mobileInput.setTextSize(15f)
    mobileInput.setBackground(inputBackground(::scale))
    mobileInput.setPadding(scale(14), 0, scale(14), 0)
    mobileInput.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(11)))
    mobileInput.setImeOptions(EditorInfo.IME_ACTION_NEXT)
    fields.addView(mobileInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(52)))

    val codeRow = LinearLayout(activity)
    codeRow.setOrientation(LinearLayout.HORIZONTAL)
    val codeInput = EditText(activity)
    codeInput.setHint("请输入4位验证码")
    codeInput.setSingleLine(true)
    // The code is limited to 4 digits below.
    codeInput.setInputType(InputType.TYPE_CLASS_NUMBER)
    codeInput.setTextColor(ink)
    codeInput.setHintTextColor(hint)
    codeInput.setTextSize(15f)
    codeRow.setBackground(inputBackground(::scale))
    codeRow.setGravity(Gravity.CENTER_VERTICAL)
    codeInput.setBackgroundColor(Color.TRANSPARENT)
    codeInput.setPadding(scale(14), 0, 0, 0)
    codeInput.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(4)))
    codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE)
    codeRow.addView(codeInput, LinearLayout.LayoutParams(0, scale(52), 1f))

    val sendButton = TextView(activity)
    sendButton.setTextColor(green)
    sendButton.setTextSize(13f)
    sendButton.setGravity(Gravity.CENTER)
    val sendBackground = GradientDrawable()
    sendBackground.setColor(Color.parseColor("#e3f6eb"))
    sendBackground.setCornerRadius(scale(8).toFloat())
    sendButton.setBackground(sendBackground)
    val sendParams = LinearLayout.LayoutParams(scale(100), scale(36))
    sendParams.setMargins(scale(8), 0, scale(8), 0)
    codeRow.addView(sendButton, sendParams)
    val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(52))
    rowParams.topMargin = scale(12)
    fields.addView(codeRow, rowParams)

    val loginButton = TextView(activity)
    loginButton.setTextColor(Color.WHITE)
    loginButton.setTextSize(16f)
    loginButton.setGravity(Gravity.CENTER)
    val loginBackground = GradientDrawable()
    loginBackground.setColor(green)
    loginBackground.setCornerRadius(scale(24).toFloat())
    loginButton.setBackground(loginBackground)
    val loginParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(50))
    loginParams.topMargin = scale(24)
    fields.addView(loginButton, loginParams)

    val consent = CheckBox(activity)
    consent.setText("我已阅读并同意首页所列服务条款、隐私政策及运营商协议")
    consent.setTextColor(hint)
    consent.setTextSize(12f)
    consent.setButtonTintList(ColorStateList.valueOf(green))
    consent.setPadding(0, scale(10), 0, 0)
    consent.setOnCheckedChangeListener(ConsentChange(helper))
    fields.addView(consent)

    val statusText = TextView(activity)
    statusText.setTextColor(hint)
    statusText.setTextSize(12f)
    statusText.setGravity(Gravity.CENTER)
    fields.addView(statusText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(40)))
    // Hidden until notify has a message to show.
    statusText.setVisibility(View.GONE)

    // Each tick subtracts one second and re-posts itself while time remains, so a 60-second
    // countdown runs 60 ticks, and the last one re-enables the send button. The task is kept in
    // countdownTaskRef because perform and the cleanup need it.
    val countdownTask = UiTask({
        if (!sessionActiveRef.element) return@UiTask
        countdownRef.element = Math.max(0, countdownRef.element - 1)
        updateControls(
            loginButton,
            busyRef,
            sendButton,
            countdownRef,
            hint,
            mobileInput,
            codeInput,
            smsRequiredRef
        )
        if (countdownRef.element > 0) handler.postDelayed(countdownTaskRef.element!!, 1000)
    })
    countdownTaskRef.element = countdownTask

    // The send and login buttons share perform and differ only in kind.
    sendButton.setOnClickListener(MethodClick {
        perform(
            sessionActiveRef,
            busyRef,
            countdownRef,
            helper,
            requestIdRef,
            timeoutRef,
            handler,
            action,
            mobileInput,
            codeInput,
            statusText,
            dialogRef,
            activity,
            loginButton,
            sendButton,
            hint,
            smsRequiredRef,
            countdownTaskRef,
            ::scale,
            ink,
            fields,
            consent,
            density,
            container,
            "send-code"
        )
    })
    loginButton.setOnClickListener(MethodClick {
        perform(
            sessionActiveRef,
            busyRef,
            countdownRef,
            helper,
            requestIdRef,
            timeoutRef,
            handler,
            action,
            mobileInput,
            codeInput,
            statusText,
            dialogRef,
            activity,
            loginButton,
            sendButton,
            hint,
            smsRequiredRef,
            countdownTaskRef,
            ::scale,
            ink,
            fields,
            consent,
            density,
            container,
            "sms-login"
        )
    })
    // The SMS tile is always added; the WeChat tile only when showWechat is true.
    method(
        activity,
        ink,
        ::scale,
        hint,
        container,
        fields,
        dialogRef,
        consent,
        helper,
        statusText,
        density,
        requestIdRef,
        timeoutRef,
        handler,
        busyRef,
        action,
        loginButton,
        sendButton,
        countdownRef,
        mobileInput,
        codeInput,
        smsRequiredRef,
        sessionActiveRef,
        countdownTaskRef,
        "验证码登录",
        "note_auth_sms",
        Color.parseColor("#e5f7ee"),
        "sms"
    )
    if (showWechat) {
        method(
            activity,
            ink,
            ::scale,
            hint,
            container,
            fields,
            dialogRef,
            consent,
            helper,
            statusText,
            density,
            requestIdRef,
            timeoutRef,
            handler,
            busyRef,
            action,
            loginButton,
            sendButton,
            countdownRef,
            mobileInput,
            codeInput,
            smsRequiredRef,
            sessionActiveRef,
            countdownTaskRef,
            "微信登录",
            "note_auth_wechat",
            Color.TRANSPARENT,
            "wechat"
        )
    }

    // The container is registered like the labels, as a custom view with root view id 0.
    helper.addAuthRegistViewConfig(
        "other-methods",
        AuthRegisterViewConfig.Builder().setView(container).setRootViewId(0).build()
    )
    // With sessionActive false, the reply, timeout and countdown callbacks, the dismiss listener
    // and openSmsDialog all return early; the id bump also voids the request in flight.
    return {
        sessionActiveRef.element = false
        requestIdRef.element++
        handler.removeCallbacks(countdownTaskRef.element!!)
        if (timeoutRef.element != null) handler.removeCallbacks(timeoutRef.element!!)
        dialogRef.element?.dismiss()
    }
}

/**
 * Helper of the current authorization, or null when none is open; closeAliyunAuthorization takes
 * it and clears it.
 */
var helper: PhoneNumberAuthHelper? = null

/**
 * Cleanup returned by applyLoginTheme for the current session.
 */
var themeCleanup: (() -> Unit)? = null

/**
 * Counts authorization sessions; each close bumps it, so callbacks captured with an older value
 * give up.
 */
var generation: Number = 0

/**
 * Callback waiting for the app's reply to the latest LoginAction.
 */
var pendingReply: ((LoginActionReply) -> Unit)? = null

/**
 * Id stamped on the latest LoginAction; replies carrying any other id are dropped.
 */
var actionId: Number = 0

/**
 * Invalidates the outstanding action: the id moves on, so a late reply with the old id no longer
 * matches, and its callback is released.
 */
fun clearActionReply() {
    actionId++
    pendingReply = null
}

/**
 * Forwards one LoginAction to the app with a fresh requestId and remembers reply for it. Only one
 * action waits at a time: starting another drops the previous callback, which is then never
 * invoked. For example, a send-code followed by a cancel-action leaves only the cancel's callback
 * pending.
 */
fun sendLoginAction(
    action: (LoginAction) -> Unit,
    request: LoginAction,
    reply: (LoginActionReply) -> Unit
) {
    // Clearing first advances actionId, so the id read on the next line is new.
    clearActionReply()
    val currentActionId = actionId
    pendingReply = reply
    val requestWithId = LoginAction(
        kind = request.kind,
        mobile = request.mobile,
        code = request.code,
        acceptedTerms = request.acceptedTerms,
        requestId = currentActionId
    )
    action(requestWithId)
}

/**
 * Delivers the app's reply to the waiting callback when the ids match. The callback is cleared
 * before it runs, so a duplicate reply with the same id finds nothing and is dropped.
 */
fun receiveActionReply(requestId: Number, result: LoginActionReply) {
    if (!numberEquals(requestId, actionId)) return
    val callback = pendingReply
    pendingReply = null
    callback?.invoke(result)
}

/**
 * Passes a value through only when it is 1 to 80 characters of letters, digits, _, ., : or - and
 * has no run of 11 digits, the same length the mobile field accepts; anything else becomes empty.
 * For example, "E-42:x" passes, while "a b" (it has a space) and any value holding 11 consecutive
 * digits return "".
 */
fun safeDiagnostic(value: String): String {
    if (UTSRegExp("^[A-Za-z0-9_.:-]{1,80}$", "").test(value) && !UTSRegExp("[0-9]{11}", "").test(value)) return value
    return ""
}

/**
 * Ends the current authorization and may run more than once; a later call finds nothing left to
 * clean up. It bumps generation so the old session's listener and queued UI work stop. It also
 * drops any pending action reply, runs the theme cleanup and asks the helper to quit the login
 * page on the UI thread.
 */
val closeAliyunAuthorization: () -> Unit = fun() {
    generation++
    clearActionReply()
    // Each reference is taken and cleared before use, so the cleanup and quitLoginPage run once
    // even if this is entered again.
    val cleanupTheme = themeCleanup
    themeCleanup = null
    cleanupTheme?.invoke()
    val currentHelper = helper
    helper = null
    if (currentHelper == null) return
    val activity = UTSAndroid.getUniActivity()
    // Without an activity, the helper is dropped without quitLoginPage being called.
    if (activity == null) return
    activity.runOnUiThread(object : Runnable {
        override fun run(): Unit {
            currentHelper.quitLoginPage()
        }
    })
}

/**
 * Listener for the helper's token results, bound to the generation it was created under. A
 * callback from an older generation returns at once. A success or failure closes the
 * authorization, which bumps generation, so at most one result per listener reaches
 * options.complete.
 */
private class IndexAuthListener : TokenResultListener {
    constructor(
        options: AliyunAuthOptions,
        currentGeneration: Number
    ) : super() {
        this.options = options
        this.currentGeneration = currentGeneration
    }
    private val options: AliyunAuthOptions
    private val currentGeneration: Number
    override fun onTokenSuccess(result: String?): Unit {
        if (currentGeneration != generation) return
        // The page-launched report (600001) holds no token; the page stays open for the later one.
        try {
            if (JSONObject(result ?: "").optString("code") == "600001") return
        } catch (error: Throwable) {}
        // Closing before parsing invalidates this listener, so any later callback stops at the
        // check above.
        closeAliyunAuthorization()
        var token = ""
        try {
            token = JSONObject(result ?: "").getString("token")
        } catch (error: Throwable) {}
        // A missing or unparsable token gives "token-unavailable" with an empty token.
        options.complete(
            AliyunAuthResult(code = if (token.length > 0) "success" else "token-unavailable", token = token)
        )
    }
    /**
     * Closes the page, then builds the result from fields whose key contains "code" or "msg" in
     * any case, such as "resultCode", each value passing through safeDiagnostic.
     */
    override fun onTokenFailed(result: String?): Unit {
        if (currentGeneration != generation) return
        closeAliyunAuthorization()
        var code = "sdk-unsuccessful"
        var diagnostic = ""
        try {
            val detail = JSONObject(result ?: "")
            detail.keys().forEach(fun(key: String) {
                // The key patterns aren't anchored, so any key containing either word matches.
                if (!UTSRegExp("code", "i").test(key) && !UTSRegExp("msg", "i").test(key)) return
                val value = safeDiagnostic(detail.getString(key))
                // code takes the filtered value of the first matching key.
                if (code == "sdk-unsuccessful") code = value
                // diagnostic collects the filtered values, separated by commas.
                if (diagnostic.length == 0 && UTSRegExp("code", "i").test(key)) diagnostic = value
                else diagnostic = "${diagnostic},${value}"
            })
        } catch (error: Throwable) {}
        // A null or non-JSON result keeps code "sdk-unsuccessful" and an empty diagnostic.
        options.complete(AliyunAuthResult(code = code, token = "", diagnostic = diagnostic))
    }
}

/**
 * Entry point for the app to answer a LoginAction, passing back the requestId it received with it.
 */
fun replyAliyunAction(requestId: Number, result: LoginActionReply) {
    receiveActionReply(requestId, result)
}

/**
 * Starts a new authorization, closing any earlier one first. Missing SDK info or a missing
 * activity is reported at once through options.complete; otherwise setup runs on the UI thread,
 * and the outcome arrives later through the listener.
 */
fun authorizeAliyun(options: AliyunAuthOptions): Unit {
    if (options.sdkInfo.length == 0) {
        options.complete(AliyunAuthResult(code = "not-configured", token = ""))
        return
    }
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        options.complete(AliyunAuthResult(code = "no-activity", token = ""))
        return
    }
    closeAliyunAuthorization()
    // Every callback below compares this with the current generation and gives up once a newer
    // authorization or a close has moved it on.
    val authGeneration = generation
    val listener = AuthListener(options, authGeneration)
    activity.runOnUiThread {
        // A newer authorization or a close request has superseded this one.
        if (!numberEquals(authGeneration, generation)) return@runOnUiThread
        try {
            val instance = PhoneNumberAuthHelper.getInstance(activity, listener)
            helper = instance
            instance.setAuthSDKInfo(options.sdkInfo)
            // Stored so closeAliyunAuthorization can end the theme's session.
            themeCleanup = applyLoginTheme(
                activity,
                instance,
                options.showWechat == true
            ) { loginAction, loginReply ->
                if (!numberEquals(authGeneration, generation)) return@applyLoginTheme
                // A stale session gets no reply here; its theme cleanup has already run, so the
                // page's callbacks are stopped.
                val callback = options.action
                // Without an app action handler, the page gets an immediate failure reply.
                if (callback == null) {
                    loginReply(LoginActionReply(ok = false, message = "当前版本暂不支持，请更新应用"))
                    return@applyLoginTheme
                }
                // The app's reply is checked against generation again because it may arrive after
                // the page closed; perform's callback then moves it to the UI thread.
                sendLoginAction(callback, loginAction) { appReply ->
                    if (!numberEquals(authGeneration, generation)) return@sendLoginAction
                    loginReply(appReply)
                }
            }
            // Opens the login page and requests the token; the results come back through the
            // listener.
            instance.getLoginToken(activity, 10000)
        } catch (error: Throwable) {
            // Closing also bumps generation, so the listener ignores anything the partly set up
            // helper reports later.
            closeAliyunAuthorization()
            options.complete(AliyunAuthResult(code = "sdk-error", token = ""))
        }
    }
}
