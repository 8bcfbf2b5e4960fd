/*
 * Kotlin extensions for Swing: typed access to combo box selections, and adapters that turn
 * multi-method listener interfaces into single lambdas, passing on only the events of interest.
 * Each adapter call registers a new anonymous listener and returns no handle to it.
 */
package com.telsaria.studio.intellij.ui

import java.awt.Component
import java.awt.ItemSelectable
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import javax.swing.CellEditor
import javax.swing.ComboBoxModel
import javax.swing.JComboBox
import javax.swing.event.CellEditorListener
import javax.swing.event.ChangeEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.TableColumnModel
import javax.swing.text.JTextComponent

/**
 * The cast is unchecked because of erasure, so a selected item that is not a T fails only later,
 * where the caller uses it as T.
 */
var <T> JComboBox<T>.selectedItemTyped: T?
    get() = selectedItem as T?
    set(value) {
        selectedItem = value
    }

var <T> ComboBoxModel<T>.selectedItemTyped: T?
    get() = selectedItem as T?
    set(value) {
        selectedItem = value
    }

/**
 * All three document notifications, including attribute-only changedUpdate, reach the same lambda.
 * The listener is registered on the document the component holds at call time.
 */
fun JTextComponent.addDocumentListener(listener: (DocumentEvent) -> Unit) {
    document.addDocumentListener(object : DocumentListener {
        override fun changedUpdate(p0: DocumentEvent) {
            listener(p0)
        }

        override fun insertUpdate(p0: DocumentEvent) {
            listener(p0)
        }

        override fun removeUpdate(p0: DocumentEvent) {
            listener(p0)
        }
    })
}

/**
 * Only focus gained is passed on; focus lost is ignored.
 */
fun Component.addFocusGainedListener(listener: (FocusEvent) -> Unit) {
    addFocusListener(object : FocusListener {
        override fun focusGained(p0: FocusEvent) {
            listener(p0)
        }

        override fun focusLost(p0: FocusEvent) {}
    })
}

fun Component.addFocusLostListener(listener: (FocusEvent) -> Unit) {
    addFocusListener(object : FocusListener {
        override fun focusGained(p0: FocusEvent) {}

        override fun focusLost(p0: FocusEvent) {
            listener(p0)
        }
    })
}

/**
 * Cancelled edits are ignored; only editingStopped reaches the lambda.
 */
fun CellEditor.addEditingStoppedListener(listener: (ChangeEvent) -> Unit) {
    addCellEditorListener(object : CellEditorListener {
        override fun editingStopped(p0: ChangeEvent) {
            listener(p0)
        }

        override fun editingCanceled(p0: ChangeEvent) {}
    })
}

/**
 * Switching selection fires DESELECTED for the old item and SELECTED for the new one, and only the
 * SELECTED event is passed on.
 */
fun ItemSelectable.addItemSelectedListener(listener: (ItemEvent) -> Unit) {
    addItemListener(object : ItemListener {
        override fun itemStateChanged(p0: ItemEvent) {
            if (p0.stateChange == ItemEvent.SELECTED) {
                listener(p0)
            }
        }
    })
}

/**
 * Same filtering as addItemSelectedListener, but it returns the receiver so the call can be
 * chained where the component is built.
 */
fun <T : ItemSelectable> T.withItemSelectedListener(listener: (ItemEvent) -> Unit): T {
    this.addItemListener(object : ItemListener {
        override fun itemStateChanged(p0: ItemEvent) {
            if (p0.stateChange == ItemEvent.SELECTED) {
                listener(p0)
            }
        }
    })
    return this
}

/**
 * getColumn throws for an index out of range. Only the maximum width changes; the minimum and
 * preferred widths stay as they are.
 */
fun TableColumnModel.setColumnMaxWidth(columnIndex: Int, maxWidth: Int) {
    val column = this.getColumn(columnIndex)
    column.maxWidth = maxWidth
}
