/*
 * Drives the phone-number auth module through its three bridge methods: 2 starts authorization, 1
 * replies to an action by request id, and 0 closes. Authorization starts LoginAuthActivity, which
 * the tests build from the started intent. They then tap its views or call the helper's token
 * listener directly. Everything the module reports reaches the "complete" or "action" callbacks,
 * which Calls records in order as "name json". The tests check payloads such as kind, requestId
 * and code, and check that results come only once and not after close.
 */
package notes

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AliyunAuthTest {
    /**
     * Must be created before any call, because it registers the modules and sets the runtime page.
     */
    private val page = Host.page()
    private val calls = Calls()
    /**
     * Reads the helper's current instance on each access, so after a second loginPage it returns
     * the newer listener; it throws if no helper exists yet.
     */
    private val listener get() = PhoneNumberAuthHelper.current()!!.listener!!

    private fun authorize(sdkInfo: String = "sdk-info", showWechat: Boolean = true) = Host.call(
        "note-aliyun-auth", 2,
        Host.obj("sdkInfo" to sdkInfo, "showWechat" to showWechat, "complete" to calls.callback("complete"), "action" to calls.callback("action"))
    )

    /** Authorizes and launches the page that the call started, as Android would. */
    private fun loginPage(showWechat: Boolean = true): LoginAuthActivity {
        authorize(showWechat = showWechat)
        // Takes the intent that authorize() started from the page's queue and builds the activity
        // with it.
        val started = shadowOf(page).nextStartedActivity
        return Robolectric.buildActivity(LoginAuthActivity::class.java, started).setup().get()
    }

    /**
     * Depth-first list of a view and all its descendants, with the root first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Takes the last match in depth-first order and throws NoSuchElementException if no TextView
     * shows this text.
     */
    private fun text(root: View, text: String) = views(root).filterIsInstance<TextView>().last { it.text.toString() == text }

    /**
     * Login methods are found by content description, not by visible text.
     */
    private fun method(page: LoginAuthActivity, name: String) = views(page.window.decorView).first { it.contentDescription == name }.performClick()

    /**
     * Always reads the most recent dialog, so after a dialog is replaced this looks at the new
     * one.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * A recorded entry is "action {…}", and substringAfter cuts at the first space only, so spaces
     * inside the JSON are kept.
     */
    private fun payload(index: Int) = JSONObject(calls.seen[index].substringAfter(" "))

    /**
     * Method 1 takes exactly two arguments, the request id and the reply object.
     */
    private fun reply(requestId: Number, vararg pairs: Pair<String, Any?>) = Host.call("note-aliyun-auth", 1, requestId, Host.obj(*pairs))

    /**
     * Moves the main looper clock forward, which runs timers such as countdowns and timeouts.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun authorizeOpensTheThemedPageAndOneClickLoginCompletesOnce() {
        val login = loginPage()
        val shown = texts(login.window.decorView)
        assertTrue(shown.containsAll(listOf("墨页", "一个专业的笔记平台", "其他登录方式", "验证码登录", "微信登录", "本机号码一键登录")))
        // Opening the page reports nothing by itself.
        assertEquals(emptyList<String>(), calls.seen)
        login.consent!!.isChecked = true
        // The second tap must not produce a second completion; only one entry is expected below.
        text(login.window.decorView, "本机号码一键登录").performClick()
        text(login.window.decorView, "本机号码一键登录").performClick()
        assertEquals(1, calls.seen.size)
        assertEquals("600000", payload(0).getString("code"))
        assertTrue(payload(0).getString("token").isNotEmpty())
    }

    @Test
    fun authorizeReportsMissingSetupAndTheSdkFailureWithASafeDiagnostic() {
        // An empty sdkInfo completes at once with code "not-configured".
        authorize(sdkInfo = "")
        // With no page, authorization completes with "no-activity".
        UTSAndroid.page = null
        authorize()
        UTSAndroid.page = page
        val login = loginPage(showWechat = false)
        assertFalse(texts(login.window.decorView).contains("微信登录"))
        // Failure code 700002 produces no completion, since none appears in the expected list.
        listener.onTokenFailed("{\"code\":\"700002\"}")
        val carrier = "{\"code\":\"13800138000\",\"resultCode\":\"103000\"}"
        // The diagnostic built from this failure keeps only the request id and the carrier
        // resultCode; the carrier's own "code" field does not appear in it.
        listener.onTokenFailed(JSONObject().put("code", "600011").put("requestId", "req-1").put("carrierFailedResultData", carrier).toString())
        // Backing out finishes the page and records no extra completion.
        login.onBackPressed()
        assertTrue(login.isFinishing)
        loginPage()
        // A success without a token field completes as "empty-token".
        listener.onTokenSuccess("{\"code\":\"600000\"}")
        assertEquals(
            listOf(
                "complete {\"code\":\"not-configured\",\"token\":\"\"}",
                "complete {\"code\":\"no-activity\",\"token\":\"\"}",
                "complete {\"code\":\"600011\",\"diagnostic\":\"请求编号：req-1\\n运营商 resultCode：103000\",\"token\":\"\"}",
                "complete {\"code\":\"empty-token\",\"diagnostic\":\"\",\"token\":\"\"}"
            ),
            calls.seen
        )
    }

    @Test
    fun smsActionsWaitForTheTermsAndTheAppsReply() {
        val login = loginPage()
        method(login, "验证码登录")
        val mobile = views(dialog()).filterIsInstance<EditText>().first { it.hint == "请输入手机号" }
        mobile.setText("13800138000")
        // Before the terms box is ticked, send-code sends nothing and shows the terms prompt
        // instead.
        text(dialog(), "获取验证码").performClick()
        assertEquals(emptyList<String>(), calls.seen)
        assertTrue(texts(dialog()).contains("请先勾选服务条款、隐私政策及运营商协议"))
        views(dialog()).filterIsInstance<CheckBox>().single().isChecked = true
        text(dialog(), "获取验证码").performClick()
        assertEquals("send-code", payload(0).getString("kind"))
        assertEquals("13800138000", payload(0).getString("mobile"))
        val requestId = payload(0).getInt("requestId")
        // A reply whose request id does not match is ignored, so its message never shows.
        reply(requestId + 1, "ok" to true, "message" to "stale", "retryAfter" to 900.0)
        assertFalse(texts(dialog()).contains("stale"))
        // The same id sent as a Double still matches the Int id. A retryAfter of 900 shows a
        // 300-second countdown, so the countdown is capped at 300.
        reply(requestId.toDouble(), "ok" to true, "message" to "验证码已发送", "retryAfter" to 900.0)
        assertTrue(texts(dialog()).containsAll(listOf("验证码已发送", "300秒后重发")))
        // One second later the countdown reads 299.
        idle(1)
        assertTrue(texts(dialog()).contains("299秒后重发"))
        val submit = text(dialog(), "验证码登录")
        submit.performClick()
        assertEquals("sms-login", payload(1).getString("kind"))
        // The submit button stays disabled while its request waits for a reply.
        assertFalse(submit.isEnabled)
        // With no reply after 25 seconds, the button is re-enabled, a timeout message shows and a
        // cancel-action is sent.
        idle(25)
        assertTrue(submit.isEnabled)
        assertTrue(texts(dialog()).contains("暂未收到响应，请重试"))
        assertEquals("cancel-action", payload(2).getString("kind"))
    }

    @Test
    fun wechatLoginThatNeedsAMobileOpensTheSmsDialogToBindIt() {
        val login = loginPage()
        login.consent!!.isChecked = true
        method(login, "微信登录")
        assertEquals("wechat-login", payload(0).getString("kind"))
        // A failed reply that asks for SMS opens the SMS dialog in bind mode and shows the reply's
        // message.
        reply(payload(0).getInt("requestId"), "ok" to false, "message" to "请绑定手机号", "requiresSms" to true)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(texts(dialog()).containsAll(listOf("验证并绑定微信", "请绑定手机号")))
    }

    @Test
    fun closeFinishesThePageAndDropsLateRepliesAndResults() {
        val login = loginPage()
        login.consent!!.isChecked = true
        // Keeps the current listener so a result can be delivered to it after close.
        val token = listener
        method(login, "微信登录")
        // Method 0 closes the page.
        Host.call("note-aliyun-auth", 0)
        assertTrue(login.isFinishing)
        // The reply that arrives after close must not open the bind dialog.
        reply(payload(0).getInt("requestId"), "ok" to false, "message" to "late", "requiresSms" to true)
        token.onTokenSuccess("{\"code\":\"600000\",\"token\":\"late\"}")
        assertNull(ShadowDialog.getLatestDialog())
        // The only entry is the wechat-login action sent before close.
        assertEquals(1, calls.seen.size)
    }
}
