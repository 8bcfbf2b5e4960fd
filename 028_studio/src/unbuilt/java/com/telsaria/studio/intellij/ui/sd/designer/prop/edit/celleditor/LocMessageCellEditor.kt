/*
 * Edits table cells with a LocMessageField, which becomes the editor component while its inner
 * text field supplies the cell value.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor

import com.telsaria.studio.intellij.ui.locmessage.LocMessageField
import javax.swing.DefaultCellEditor
import javax.swing.JComponent

class LocMessageCellEditor(locMessageField: LocMessageField) : DefaultCellEditor(locMessageField.textField) {
    init {
        editorComponent = locMessageField as JComponent?
    }
}
