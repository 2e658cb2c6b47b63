/*
 * Turns the token SDK's success and failure JSON into at most one AliyunAuthResult per listener.
 * Both callbacks go through handle. It ignores calls once settled, or once the module-level
 * generation no longer equals the version captured at construction. Otherwise it posts complete to
 * the UI thread.
 */
package uts.sdk.modules.noteAliyunAuth

import com.mobile.auth.gatewayauth.TokenResultListener
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals

import org.json.JSONObject

open class AuthListener : TokenResultListener {
  private var options: AliyunAuthOptions;
  private var version: Number;
  private var settled: Boolean = false

  constructor(options: AliyunAuthOptions, version: Number) {
    this.options = options;
    this.version = version;
  }

  override fun onTokenSuccess(value: String) {
    this.handle(value);
  }
  override fun onTokenFailed(value: String) {
    this.handle(value);
  }
  private fun handle(value: String) {
    // The version check drops late callbacks from an older run, and settled stops complete from
    // firing twice.
    if (this.settled || !numberEquals(this.version, generation)) {
      return;
    }
    var code: String = "invalid-result";
    var token: String = "";
    var diagnostic: String = "";
    // JSON 解析包在 try 里，解析失败时按 invalid-result 处理
    try {
      val json = JSONObject(value)
      code = json.optString("code", "");
      token = json.optString("token", "");
      // failed 回调可能带 requestId / carrierFailedResultData，diagnostic 只回传其中的技术信息
      val topRequestId: String = safeDiagnostic(json.optString("requestId", ""))
      if (topRequestId.length > 0) diagnostic = "请求编号：${topRequestId}"
      // 运营商返回码依次取 code / result / resultCode
      try {
        val carrier = JSONObject(json.optString("carrierFailedResultData", "{}"))
        for (key in _uA("code", "result", "resultCode")) {
          val carrierCode: String = safeDiagnostic(carrier.optString(key, ""))
          if (carrierCode.length > 0) diagnostic = "${diagnostic}\n运营商 ${key}：${carrierCode}"
        }
      } catch (carrierError: Throwable) { }
    } catch (e: Throwable) { }
    // Code 600001, and any 700-prefixed code except 700000 and 700001, returns without settling,
    // so a later callback can still deliver the final result.
    if (code == "600001" || (code.startsWith("700") && code != "700000" && code != "700001")) {
      return;
    }
    this.settled = true;
    // A success code with no token, such as {"code":"600000"}, becomes "empty-token", so its
    // result carries an empty token and the diagnostic.
    if (code == "600000" && token.length == 0) {
      code = "empty-token";
    }
    val result = AliyunAuthResult(code, if (code == "600000") token else "", if (code == "600000") "" else diagnostic);
    // 回调切到 UI 线程执行；generation 已变化时丢弃结果
    UTSAndroid.getUniActivity()?.runOnUiThread {
      // Generation is checked again because it may change between posting and running.
      if (numberEquals(this.version, generation)) {
        this.options.complete(result);
      }
    };
  }
}
