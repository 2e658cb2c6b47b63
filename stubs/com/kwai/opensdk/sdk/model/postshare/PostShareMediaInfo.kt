// Stand-in for the Kuaishou open SDK (served by no registry here): the media of a publish request.
package com.kwai.opensdk.sdk.model.postshare

class PostShareMediaInfo {
    var mMultiMediaAssets: ArrayList<String> = ArrayList()
}
