/*
 * Shares one local image to the Kuaishou app or its lite variant. shareImageToKuaishou first runs
 * a chain of checks: the App ID is set, an activity exists, an app is installed, and the file is
 * readable. Each failed check ends the call with a fail code. The function then exposes the file
 * through a FileProvider URI, grants read access to the installed apps, and sends a single-picture
 * publish request through KwaiOpenAPI.
 */
package uts.sdk.modules.noteKuaishouShare

import android.content.Intent

import androidx.core.content.FileProvider

import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo
import com.kwai.opensdk.sdk.model.postshare.SinglePicturePublish
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toString

import java.io.File
import java.util.ArrayList

val KUAISHOU_APP_ID: String = "YOUR_KUAISHOU_APP_ID"

val KUAISHOU_PACKAGE: String = "com.smile.gifmaker"

val KUAISHOU_LITE_PACKAGE: String = "com.kuaishou.nebula"

fun result(code: String, message: String): KuaishouShareResult {
    return KuaishouShareResult(code = code, errMsg = message)
}

val shareImageToKuaishou: (options: KuaishouShareOptions) -> Unit = fun(options: KuaishouShareOptions) {
    if (KUAISHOU_APP_ID.isEmpty()) {
        options.fail?.invoke(result("not-configured", "快手分享尚未配置 App ID"))
        return
    }

    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        options.fail?.invoke(result("share-failed", "无法获取当前页面"))
        return
    }

    val packageManager = activity.packageManager
    // An app counts as installed when the package manager can build a launch intent for it, and
    // each variant is probed separately.
    val installed =
        packageManager.getLaunchIntentForPackage(KUAISHOU_PACKAGE) != null
    val liteInstalled =
        packageManager.getLaunchIntentForPackage(KUAISHOU_LITE_PACKAGE) != null
    if (!installed && !liteInstalled) {
        options.fail?.invoke(result("not-installed", "未安装快手"))
        return
    }

    val absolutePath = UTSAndroid.convert2AbsFullPath(options.imagePath)
    // An empty resolved path, a missing file or a directory all fail with invalid-image.
    if (absolutePath.isEmpty() || !File(absolutePath).isFile) {
        options.fail?.invoke(result("invalid-image", "分享图片不存在或无法读取"))
        return
    }

    try {
        val imageFile = File(absolutePath)
        // If no provider with this authority covers the file, getUriForFile throws and the catch
        // reports share-failed.
        val imageUri = FileProvider.getUriForFile(
            activity,
            activity.packageName + ".note-kuaishou-share.fileprovider",
            imageFile
        )
        // Read permission goes only to the variants found installed, so each one can open the
        // content URI.
        if (installed) {
            activity.grantUriPermission(
                KUAISHOU_PACKAGE,
                imageUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        if (liteInstalled) {
            activity.grantUriPermission(
                KUAISHOU_LITE_PACKAGE,
                imageUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        val mediaInfo = PostShareMediaInfo().apply {
            mMultiMediaAssets = ArrayList<String>().apply {
                add(imageUri.toString())
            }
        }
        val kwaiOpenAPI = KwaiOpenAPI(activity).apply {
            updateKwaiAppId(KUAISHOU_APP_ID)
        }
        // The request lists both packages as target platforms, even when only one is installed.
        val request = SinglePicturePublish.Req().apply {
            this.mediaInfo = mediaInfo
            sessionId = kwaiOpenAPI.openAPISessionId
            transaction = "note-kuaishou-" + Date.now().toString(10)
            setPlatformArray(arrayOf(KUAISHOU_PACKAGE, KUAISHOU_LITE_PACKAGE))
        }

        if (!kwaiOpenAPI.isAppSupportUri(activity, request)) {
            options.fail?.invoke(result("unsupported", "当前快手版本不支持图片作品发布"))
            return
        }

        // success only reports that sendReq returned true, with code "opened" and an empty
        // message.
        if (kwaiOpenAPI.sendReq(request, activity)) {
            options.success?.invoke(result("opened", ""))
        } else {
            options.fail?.invoke(result("share-failed", "快手未接受发布请求"))
        }
    } catch (error: Throwable) {
        // Any throwable in the block becomes share-failed, with the exception message or a fixed
        // fallback.
        options.fail?.invoke(result("share-failed", error.message ?: "快手分享失败"))
    }
}
