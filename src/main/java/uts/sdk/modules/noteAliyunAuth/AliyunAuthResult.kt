/*
 * Carries the outcome given to the complete callback. AuthListener fills in token only for code
 * 600000, and diagnostic only for other codes.
 */
package uts.sdk.modules.noteAliyunAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AliyunAuthResult : UTSObject {
  // 错误回调或通知码
  @JsonNotNull
  var code: String;
  // 成功返回时的 token
  @JsonNotNull
  var token: String;
  // 人类可读的诊断信息
  var diagnostic: String? = null;
  // 用户是否勾选同意条款
  var acceptedTerms: Boolean? = null;

  constructor(code: String, token: String, diagnostic: String? = null, acceptedTerms: Boolean? = null) {
    this.code = code;
    this.token = token;
    this.diagnostic = diagnostic;
    this.acceptedTerms = acceptedTerms;
  }
}
