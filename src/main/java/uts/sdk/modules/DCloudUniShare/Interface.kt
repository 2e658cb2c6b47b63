package uts.sdk.modules.DCloudUniShare

import io.dcloud.uts.UTSObject

open class ShareOptions(
    var provider: String? = null,
    var success: ((result: Any) -> Unit)? = null,
    var fail: ((result: ShareFailImpl) -> Unit)? = null,
    var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * Implemented by the share providers that the host registers.
 */
interface UniShareProvider {
    fun share(options: ShareOptions)
}

/**
 * The module's error: its message is looked up by code in ShareUniErrors.
 */
open class ShareFailImpl(var errCode: Number) : UTSObject() {
    var errSubject: String = ShareUniErrorSubject
    var errMsg: String = ShareUniErrors[errCode] ?: ""
}
