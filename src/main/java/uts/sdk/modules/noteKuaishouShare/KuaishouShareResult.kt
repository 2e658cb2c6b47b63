/*
 * The outcome passed to share callbacks: a short status code plus a message.
 */
package uts.sdk.modules.noteKuaishouShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("USELESS_CAST")
open class KuaishouShareResult(
    @JsonNotNull
    open var code: String,
    @JsonNotNull
    open var errMsg: String,
) : UTSObject()
