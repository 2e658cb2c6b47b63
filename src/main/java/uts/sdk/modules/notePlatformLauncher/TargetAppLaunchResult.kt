package uts.sdk.modules.notePlatformLauncher

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Launch operation result for callback style invocations.
 */
open class TargetAppLaunchResult(
	@JsonNotNull
	var code: String,
	@JsonNotNull
	var errMsg: String,
) : UTSObject();
