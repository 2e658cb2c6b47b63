package uts.sdk.modules.notePlatformLauncher

import android.app.Activity
import android.content.Intent
import android.net.Uri

import io.dcloud.uts.UTSAndroid

/**
 * Builds every callback payload; a success carries code "opened" and an empty errMsg.
 */
fun launchResult(code: String, message: String): TargetAppLaunchResult {
	return TargetAppLaunchResult(
		code = code,
		errMsg = message
	);
}

/**
 * Launches the target app by Android package name.
 */
val launchTargetApp = fun (options: LaunchTargetAppOptions): Unit {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		options.fail?.invoke(launchResult("launch-failed", "无法获取当前页面"));
		return;
	}

	try {
		// Returns null for a package that is absent or has no launcher entry, so both cases report
		// "not-installed".
		val intent = activity.getPackageManager().getLaunchIntentForPackage(options.androidPackage);
		if (intent == null) {
			options.fail?.invoke(launchResult("not-installed", "目标应用未安装"));
			return;
		}

		// Starts the target in its own task rather than stacking it onto this app's task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		options.success?.invoke(launchResult("opened", ""));
	} catch (error: Throwable) {
		// Exceptions without a message fall back to fixed text, so errMsg is never null.
		options.fail?.invoke(launchResult("launch-failed", error.message ?: "目标应用打开失败"));
	}
};

/**
 * Opens the store page of the target app, falling back to the download URL.
 */
val openTargetStore = fun (options: OpenTargetStoreOptions): Unit {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		options.fail?.invoke(launchResult("launch-failed", "无法获取当前页面"));
		return;
	}

	try {
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + options.androidPackage));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		options.success?.invoke(launchResult("opened", ""));
		// Stops here so the download URL is not opened on top of a store page that already opened.
		return;
	} catch (error: Throwable) {
		// Fall through to the download URL when no market is available.
	}

	try {
		val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(options.androidDownloadUrl));
		webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(webIntent);
		options.success?.invoke(launchResult("opened", ""));
	} catch (error: Throwable) {
		options.fail?.invoke(launchResult("launch-failed", error.message ?: "应用市场打开失败"));
	}
};
