/*
 * Tests the text-selection module: method 0 makes the editor found inside an element selectable
 * and editable, and method 1 makes it selectable but read-only. Method 1 also returns whether an
 * editor was found, which is false for a plain TextView, a null view or a null element.
 */
package notes

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uniappxv.runtime.UniElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextSelectionTest {
    private val page = Host.page()
    /**
     * A TextView placed next to the editor, which must stay unselectable, so only the EditText is
     * changed.
     */
    private val label = TextView(page)
    /**
     * Starts disabled, so the test shows that the call also enables it.
     */
    private val editor = EditText(page).apply { isEnabled = false }
    /**
     * The editor sits inside a nested container, so the module has to search the element's
     * children.
     */
    private val input = element(FrameLayout(page).apply { addView(label); addView(LinearLayout(page).apply { addView(editor) }) })

    /**
     * Allows a null Android view to test the not-found case.
     */
    private fun element(view: View?) = object : UniElement {
        override fun getAndroidView() = view
    }

    @Test
    fun nativeSelectionMakesTheNestedEditorSelectableAndEditable() {
        Host.call("note-text-selection", 0, input)
        assertTrue(editor.isEnabled && editor.isTextSelectable && editor.isLongClickable)
        assertNotNull(editor.keyListener)
        assertTrue(editor.showSoftInputOnFocus)
        assertFalse(label.isTextSelectable)
    }

    @Test
    fun readonlySelectionKeepsTheKeyboardAwayAndSaysWhetherAnEditorWasFound() {
        assertEquals(true, Host.call("note-text-selection", 1, input))
        assertTrue(editor.isEnabled && editor.isTextSelectable)
        // Read-only mode drops the key listener and keeps the soft keyboard from opening on focus.
        assertNull(editor.keyListener)
        assertFalse(editor.showSoftInputOnFocus)
        val text = TextView(page)
        // A plain TextView does not count as an editor, and it is left unchanged.
        assertEquals(false, Host.call("note-text-selection", 1, element(text)))
        assertEquals(false, Host.call("note-text-selection", 1, element(null)))
        assertEquals(false, Host.call("note-text-selection", 1, null))
        assertFalse(text.isTextSelectable || text.isLongClickable)
    }
}
