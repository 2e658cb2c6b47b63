// Stand-in for the Kuaishou open SDK (served by no registry here): a single-picture publish request.
package com.kwai.opensdk.sdk.model.postshare

class SinglePicturePublish {
    class Req {
        var mediaInfo: PostShareMediaInfo = PostShareMediaInfo()
        var sessionId: String = ""
        var transaction: String = ""
        var platforms: List<String> = emptyList()

        fun setPlatformArray(platforms: Array<String>) {
            this.platforms = platforms.toList()
        }
    }
}
