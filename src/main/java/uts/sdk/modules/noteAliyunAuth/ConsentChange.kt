/*
 * Copies a checkbox's checked state into the phone-auth helper's protocol-agreement flag whenever
 * the box is toggled.
 */
package uts.sdk.modules.noteAliyunAuth

import android.widget.CompoundButton
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

open class ConsentChange : CompoundButton.OnCheckedChangeListener {
  private var helper: PhoneNumberAuthHelper;
  constructor(helper: PhoneNumberAuthHelper) {
    this.helper = helper;
  }
  override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
    this.helper.setProtocolChecked(checked);
  }
}
