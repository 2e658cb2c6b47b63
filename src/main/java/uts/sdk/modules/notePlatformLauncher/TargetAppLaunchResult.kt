package uts.sdk.modules.notePlatformLauncher

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/// <summary>
/// Launch operation result for callback style invocations.
/// </summary>
open class TargetAppLaunchResult(
	@JsonNotNull
	var code: String,
	@JsonNotNull
	var errMsg: String,
) : UTSObject();
