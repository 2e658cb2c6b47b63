package uts.sdk.modules.notePlatformLauncher

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Describes the target app identifiers for current platform.
 */
open class LaunchTargetAppOptions(
	@JsonNotNull
	var androidPackage: String,
	@JsonNotNull
	var iosScheme: String,
	@JsonNotNull
	var harmonyBundleName: String,
	var success: ((TargetAppLaunchResult) -> Unit)? = null,
	var fail: ((TargetAppLaunchResult) -> Unit)? = null,
) : UTSObject();
