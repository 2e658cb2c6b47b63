package uts.sdk.modules.notePlatformLauncher

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Store navigation options for the target app.
 */
open class OpenTargetStoreOptions(
	@JsonNotNull
	var androidPackage: String,
	@JsonNotNull
	var androidDownloadUrl: String,
	@JsonNotNull
	var iosAppStoreId: String,
	@JsonNotNull
	var harmonyStoreUri: String,
	var success: ((TargetAppLaunchResult) -> Unit)? = null,
	var fail: ((TargetAppLaunchResult) -> Unit)? = null,
) : UTSObject();
