package uts.sdk.modules.DCloudUniOauth

import io.dcloud.uts.UTSObject

open class LoginOptions(
    var provider: String? = null,
    var success: ((result: Any) -> Unit)? = null,
    var fail: ((result: OauthFailImpl) -> Unit)? = null,
    var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

open class GetUserInfoOptions(
    var provider: String? = null,
    var success: ((result: Any) -> Unit)? = null,
    var fail: ((result: OauthFailImpl) -> Unit)? = null,
    var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * Implemented by the oauth providers that the host registers.
 */
interface UniOAuthProvider {
    fun login(options: LoginOptions)
    fun getUserInfo(options: GetUserInfoOptions)
}

/**
 * The module's error: its message is looked up by code in OauthUniErrors.
 */
open class OauthFailImpl(var errCode: Number) : UTSObject() {
    var errSubject: String = OauthUniErrorSubject
    var errMsg: String = OauthUniErrors[errCode] ?: ""
}
