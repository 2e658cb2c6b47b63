/*
 * Routes login and getUserInfo to an oauth provider found by the caller's provider name. When no
 * provider is found, the caller gets error 1310600, whose message is kept in OauthUniErrors.
 */
package uts.sdk.modules.DCloudUniOauth

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.getProvider

val login = fun(options: LoginOptions): Unit {
    // A null provider name is passed on as an empty string rather than skipping the lookup.
    val provider = UTSAndroid.getProvider<UniOAuthProvider>("oauth", options.provider ?: "")
    if (provider != null) {
        provider.login(options)
    } else {
        // On a miss, fail runs before complete, and both receive the same error object; each
        // callback is optional.
        val err = OauthFailImpl(1310600)
        options.fail?.invoke(err)
        options.complete?.invoke(err)
    }
}

val getUserInfo = fun(options: GetUserInfoOptions): Unit {
    val provider = UTSAndroid.getProvider<UniOAuthProvider>("oauth", options.provider ?: "")
    if (provider != null) {
        provider.getUserInfo(options)
    } else {
        val err = OauthFailImpl(1310600)
        options.fail?.invoke(err)
        options.complete?.invoke(err)
    }
}

// Error code -> message for the "provider not found" failure
val OauthUniErrors = Map<Number, String>(
    _uA(
        _uA(1310600, "服务供应商获取失败")
    )
)
val OauthUniErrorSubject = "uni-oauth"
