/*
 * Looks up a share provider by name and passes the options to it. If no provider is registered, it
 * builds error 4000600 and hands it to the fail and complete callbacks instead.
 */
package uts.sdk.modules.DCloudUniShare

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.getProvider

val ShareUniErrorSubject: String = "uni-share"

/**
 * Maps each numeric error code to its message for the uni-share subject. The codes run from
 * 4000600 to 4000609.
 */
val ShareUniErrors: Map<Number, String> = Map<Number, String>(_uA(
  _uA(4000600, "未找到分享服务提供商,请确认 manifest.json 中配置信息是否正确"),
  _uA(4000601, "该场景字段当前不支持"),
  _uA(4000602, "该场景字段未匹配到"),
  _uA(4000603, "分享类型不匹配，请确认类型是否正确"),
  _uA(4000604, "参数填写错误"),
  _uA(4000605, "请求分享接口失败"),
  _uA(4000606, "暂不支持该类型的分享"),
  _uA(4000607, "图片下载失败"),
  _uA(4000608, "加载本地文件失败"),
  _uA(4000609, "获取缩略图失败")
))

val DEFAULT_PROVIDER = "weixin"

/**
 * 分享
 * @param {ShareOptions} options - 分享选项
 */
val share = fun(options: ShareOptions) {
  // A null or empty provider falls back to DEFAULT_PROVIDER, so "" resolves to "weixin".
  val provider = if (options.provider != null && options.provider!!.length > 0) {
    options.provider!!
  } else {
    DEFAULT_PROVIDER
  }

  val uniShareProvider = UTSAndroid.getProvider<UniShareProvider>("share", provider)

  if (uniShareProvider != null) {
    uniShareProvider.share(options)
  } else {
    val errorImpl = ShareFailImpl(4000600)
    options.fail?.invoke(errorImpl)
    options.complete?.invoke(errorImpl)
  }
}
