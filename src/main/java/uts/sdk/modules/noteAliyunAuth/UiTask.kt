/*
 * Wraps a no-argument callback as a Runnable that calls it on run.
 */
package uts.sdk.modules.noteAliyunAuth

open class UiTask : Runnable {
  private var action: () -> Unit;
  constructor(action: () -> Unit) {
    this.action = action;
  }
  override fun run() {
    this.action();
  }
}
