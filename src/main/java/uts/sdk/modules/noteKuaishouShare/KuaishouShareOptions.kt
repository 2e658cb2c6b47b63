/*
 * Holds one image share request. imagePath is required, while the success and fail callbacks may
 * stay null.
 */
package uts.sdk.modules.noteKuaishouShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("USELESS_CAST")
open class KuaishouShareOptions(
    @JsonNotNull
    open var imagePath: String,
    open var success: ((result: KuaishouShareResult) -> Unit)? = null,
    open var fail: ((result: KuaishouShareResult) -> Unit)? = null,
) : UTSObject()
