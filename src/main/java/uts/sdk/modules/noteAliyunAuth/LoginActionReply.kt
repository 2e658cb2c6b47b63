/*
 * Describes a reply to a login action: a success flag that defaults to false, a required message,
 * an optional retry-after value and an optional SMS-required flag.
 */
package uts.sdk.modules.noteAliyunAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LoginActionReply : UTSObject {
  @JsonNotNull
  var ok: Boolean = false;
  @JsonNotNull
  var message: String;
  var retryAfter: Number? = null;
  var requiresSms: Boolean? = null;

  constructor(ok: Boolean = false, message: String, retryAfter: Number? = null, requiresSms: Boolean? = null) {
    this.ok = ok;
    this.message = message;
    this.retryAfter = retryAfter;
    this.requiresSms = requiresSms;
  }
}
