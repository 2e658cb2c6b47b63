/*
 * Runs the stored callback each time the dialog it listens to is dismissed.
 */
package uts.sdk.modules.noteAliyunAuth

import android.content.DialogInterface

open class DismissAction : DialogInterface.OnDismissListener {
  private var action: () -> Unit;
  constructor(action: () -> Unit) {
    this.action = action;
  }
  override fun onDismiss(dialog: DialogInterface) {
    this.action();
  }
}
