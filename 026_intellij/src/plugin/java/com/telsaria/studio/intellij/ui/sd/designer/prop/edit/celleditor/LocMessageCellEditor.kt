/*
 * Wraps a LocMessageField as a table cell editor that edits through its text field but shows the
 * whole field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor

import com.telsaria.studio.intellij.ui.locmessage.LocMessageField
import javax.swing.DefaultCellEditor
import javax.swing.JComponent

class LocMessageCellEditor(locMessageField: LocMessageField) : DefaultCellEditor(locMessageField.textField) {

    init {
        editorComponent = locMessageField as JComponent
    }

}
