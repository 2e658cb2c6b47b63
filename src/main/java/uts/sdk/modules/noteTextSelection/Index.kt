/*
 * Finds the first EditText inside a UniElement's native Android view tree and makes its text
 * selectable, either keeping it editable or making it read-only. Both public functions resolve the
 * element to its Android view, search it with findEditor, and stop quietly when any step yields
 * null.
 */
package uts.sdk.modules.noteTextSelection

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import io.dcloud.uniappxv.runtime.UniElement

/**
 * Depth-first, pre-order search: the view itself wins, then children in index order, so nested
 * editors are found before later siblings.
 */
fun findEditor(view: View): EditText? {
    if (view is EditText) return view
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            val found = findEditor(view.getChildAt(i))
            if (found != null) return found
        }
    }
    return null
}

fun enableNativeTextSelection(element: UniElement?) {
    if (element == null) return
    val androidView = element.getAndroidView()
    if (androidView == null) return
    val editor = findEditor(androidView)
    if (editor == null) return
    editor.setEnabled(true)
    editor.setFocusable(true)
    editor.setFocusableInTouchMode(true)
    editor.setClickable(true)
    editor.setLongClickable(true)
    editor.setTextIsSelectable(true)
}

/**
 * Returns false when the element, its view or an editor is missing, true once configured.
 */
fun enableReadonlyTextSelection(element: UniElement?): Boolean {
    if (element == null) return false
    val androidView = element.getAndroidView()
    if (androidView == null) return false
    val editor = findEditor(androidView)
    if (editor == null) return false
    // 只读展示：不可编辑、不弹软键盘，但允许长按选词
    editor.setKeyListener(null)
    editor.setShowSoftInputOnFocus(false)
    editor.setEnabled(true)
    editor.setFocusable(true)
    editor.setFocusableInTouchMode(true)
    editor.setClickable(true)
    editor.setLongClickable(true)
    editor.setTextIsSelectable(true)
    return true
}
