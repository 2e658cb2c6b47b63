/*
 * Describes a login step reported through the options' action callback: its kind, phone number and
 * code, whether terms were accepted (false by default) and an optional request id.
 */
package uts.sdk.modules.noteAliyunAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LoginAction : UTSObject {
  @JsonNotNull
  var kind: String;
  @JsonNotNull
  var mobile: String;
  @JsonNotNull
  var code: String;
  @JsonNotNull
  var acceptedTerms: Boolean = false;
  var requestId: Number? = null;

  constructor(kind: String, mobile: String, code: String, acceptedTerms: Boolean = false, requestId: Number? = null) {
    this.kind = kind;
    this.mobile = mobile;
    this.code = code;
    this.acceptedTerms = acceptedTerms;
    this.requestId = requestId;
  }
}
