package com.telsaria.studio.intellij.ui

import java.awt.Component
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.CellEditor
import javax.swing.ComboBoxModel
import javax.swing.JComboBox
import javax.swing.event.CellEditorListener
import javax.swing.event.ChangeEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * Gets or sets the selected item in a combo box as specific type
 */
@Suppress("UNCHECKED_CAST")
var<T> ComboBoxModel<T>.selectedItemTyped: T?
    get() = selectedItem as? T
    set(value) {
        selectedItem = value
    }

/**
 * Gets or sets the selected item in a combo box as specific type
 */
@Suppress("UNCHECKED_CAST")
var<T> JComboBox<T>.selectedItemTyped: T?
    get() = selectedItem as? T
    set(value) {
        // On a non-editable box, a value missing from the model leaves the selection unchanged.
        selectedItem = value
    }

/**
 * Add [DocumentListener] to text component
 */
fun JTextComponent.addDocumentListener(listener: (DocumentEvent) -> Unit) {
    // All three document callbacks forward to the same listener. The wrapper is not returned, so
    // it cannot be removed later.
    this.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) {
            listener(e)
        }

        override fun removeUpdate(e: DocumentEvent) {
            listener(e)
        }

        override fun changedUpdate(e: DocumentEvent) {
            listener(e)
        }
    })
}

/**
 * Add focus gained listener for component
 */
fun Component.addFocusGainedListener(listener: (FocusEvent) -> Unit) {
    this.addFocusListener(object : FocusListener {
        override fun focusGained(e: FocusEvent) {
            listener(e)
        }

        // Left empty so only focus gains reach the listener.
        override fun focusLost(e: FocusEvent) {
        }
    })
}

/**
 * Add focus lost listener for component
 */
fun Component.addFocusLostListener(listener: (FocusEvent) -> Unit) {
    this.addFocusListener(object : FocusListener {
        // Left empty so only focus losses reach the listener.
        override fun focusGained(e: FocusEvent) {
        }

        override fun focusLost(e: FocusEvent) {
            listener(e)
        }
    })
}

/**
 * Add editing stopped listener for cell editor
 */
fun CellEditor.addEditingStoppedListener(listener: (ChangeEvent) -> Unit) {
    this.addCellEditorListener(object : CellEditorListener {
        override fun editingStopped(e: ChangeEvent) {
            listener.invoke(e)
        }

        // Cancelled edits are ignored; only committed edits reach the listener.
        override fun editingCanceled(e: ChangeEvent) {
        }
    })
}
