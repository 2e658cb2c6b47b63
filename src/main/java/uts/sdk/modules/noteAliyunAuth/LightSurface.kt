/*
 * When a view attaches, it turns off forced dark mode on the root view on API 29 and above. It
 * also sets the hosting Activity's soft input mode to pan. Detaching does nothing.
 */
package uts.sdk.modules.noteAliyunAuth

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager

open class LightSurface : View.OnAttachStateChangeListener {
  override fun onViewAttachedToWindow(view: View) {
    if (Build.VERSION.SDK_INT >= 29) {
      view.getRootView().setForceDarkAllowed(false);
    }
    val context = view.getRootView().getContext();
    if (context is Activity) {
      context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
  }
  override fun onViewDetachedFromWindow(view: View) {}
}
