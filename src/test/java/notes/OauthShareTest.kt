/*
 * Calls the oauth and share module functions directly, without the bridge. When no provider is
 * registered, fail and then complete each receive the module's error object. When the host
 * registers providers, each call's options reach the matching provider unchanged.
 */
package notes

import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.DCloudUniOauth.GetUserInfoOptions
import uts.sdk.modules.DCloudUniOauth.LoginOptions
import uts.sdk.modules.DCloudUniOauth.UniOAuthProvider
import uts.sdk.modules.DCloudUniOauth.getUserInfo
import uts.sdk.modules.DCloudUniOauth.login
import uts.sdk.modules.DCloudUniShare.ShareOptions
import uts.sdk.modules.DCloudUniShare.UniShareProvider
import uts.sdk.modules.DCloudUniShare.share

@RunWith(RobolectricTestRunner::class)
class OauthShareTest {
    /**
     * Shared by both tests; the failure test stores strings here, while the provider test stores
     * option objects.
     */
    private val seen = ArrayList<Any?>()
    private val fail = { it: Any -> seen.add("fail " + Host.json(it)); Unit }
    private val complete = { it: Any -> seen.add("complete " + Host.json(it)); Unit }

    @Test
    fun withNoProviderFailThenCompleteGetTheModuleError() {
        // Clears any registered providers, so none can answer.
        Host.page()
        login(LoginOptions(provider = "weixin", fail = fail, complete = complete))
        // Options with no provider name get the same oauth error as an unknown name.
        getUserInfo(GetUserInfoOptions(fail = fail, complete = complete))
        share(ShareOptions(fail = fail, complete = complete))
        // Expected errors: fields in name order, with the code, the message looked up for that
        // code, and the module's subject.
        val oauth = "{\"errCode\":1310600,\"errMsg\":\"服务供应商获取失败\",\"errSubject\":\"uni-oauth\"}"
        val shared = "{\"errCode\":4000600,\"errMsg\":\"未找到分享服务提供商,请确认 manifest.json 中配置信息是否正确\",\"errSubject\":\"uni-share\"}"
        assertEquals(
            listOf("fail $oauth", "complete $oauth", "fail $oauth", "complete $oauth", "fail $shared", "complete $shared"),
            seen
        )
    }

    @Test
    fun theProviderThatTheHostRegisteredGetsTheOptions() {
        Host.page()
        // Providers are looked up by (type, name), so oauth and share can each register "weixin".
        UTSAndroid.providers[Pair("oauth", "weixin")] = object : UniOAuthProvider {
            override fun login(options: LoginOptions) { seen.add(options) }
            override fun getUserInfo(options: GetUserInfoOptions) { seen.add(options) }
        }
        UTSAndroid.providers[Pair("share", "weixin")] = object : UniShareProvider {
            override fun share(options: ShareOptions) { seen.add(options) }
        }
        // The share options name no provider, yet they still reach the one registered share
        // provider.
        val options = listOf(LoginOptions(provider = "weixin"), GetUserInfoOptions(provider = "weixin"), ShareOptions())
        login(options[0] as LoginOptions)
        getUserInfo(options[1] as GetUserInfoOptions)
        share(options[2] as ShareOptions)
        // Each provider receives options equal to the ones passed, in call order.
        assertEquals(options, seen)
    }
}
