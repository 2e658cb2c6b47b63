/*
 * Holds the inputs for the Aliyun auth flow: the raw SDK init string, an optional WeChat-button
 * flag, the required complete callback and an optional callback for login actions.
 */
package uts.sdk.modules.noteAliyunAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AliyunAuthOptions : UTSObject {
  // 原始的 SDK 初始化数据
  @JsonNotNull
  var sdkInfo: String;
  // 授权页面是否展示微信登入按钮
  var showWechat: Boolean? = null;
  // 授权回调函数
  var complete: (result: AliyunAuthResult) -> Unit;
  // 登录操作回调
  var action: ((action: LoginAction) -> Unit)? = null;

  constructor(sdkInfo: String, showWechat: Boolean? = null, complete: (result: AliyunAuthResult) -> Unit, action: ((action: LoginAction) -> Unit)? = null) {
    this.sdkInfo = sdkInfo;
    this.showWechat = showWechat;
    this.complete = complete;
    this.action = action;
  }
}
