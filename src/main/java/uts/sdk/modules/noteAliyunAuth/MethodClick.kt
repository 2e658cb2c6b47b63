/*
 * Turns a no-argument callback into a click listener that ignores which view was clicked.
 */
package uts.sdk.modules.noteAliyunAuth

import android.view.View

open class MethodClick : View.OnClickListener {
  private var callback: () -> Unit;
  constructor(callback: () -> Unit) {
    this.callback = callback;
  }
  override fun onClick(view: View) {
    this.callback();
  }
}
