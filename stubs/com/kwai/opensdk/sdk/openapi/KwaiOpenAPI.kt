// Stand-in for the Kuaishou open SDK (served by no registry here): hands a publish request to the first
// installed app of its platforms that takes it, as an image send intent carrying its picture's URI.
package com.kwai.opensdk.sdk.openapi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.kwai.opensdk.sdk.model.postshare.SinglePicturePublish
import java.util.UUID

class KwaiOpenAPI(context: Context) {
    var appId = ""
    val openAPISessionId: String = UUID.randomUUID().toString()

    fun updateKwaiAppId(appId: String) {
        this.appId = appId
    }

    fun isAppSupportUri(context: Context, req: SinglePicturePublish.Req) = publishIntent(context, req) != null

    fun sendReq(req: SinglePicturePublish.Req, activity: Activity): Boolean {
        val intent = publishIntent(activity, req) ?: return false
        return try {
            activity.startActivity(intent)
            true
        } catch (error: ActivityNotFoundException) {
            false
        }
    }

    private fun publishIntent(context: Context, req: SinglePicturePublish.Req): Intent? {
        val media = req.mediaInfo.mMultiMediaAssets.firstOrNull()?.let(Uri::parse)
        return req.platforms.map { platform ->
            Intent(Intent.ACTION_SEND).setPackage(platform).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, media)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.firstOrNull { context.packageManager.queryIntentActivities(it, 0).isNotEmpty() }
    }
}
