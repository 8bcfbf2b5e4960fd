/*
 * Adds Kotlin extension helpers for Swing: typed access to combo-box selections, a single lambda
 * for every document change, and a setter for a column's maximum width.
 */
package com.telsaria.studio.intellij.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.TableColumnModel
import javax.swing.text.Document

/**
 * The cast is unchecked, so the type is not verified here; the getter yields null when nothing is
 * selected.
 */
@Suppress("UNCHECKED_CAST")
var <T> ComboBoxModel<T>.selectedItemTyped: T?
    get() = this.selectedItem as T?
    set(value) {
        this.selectedItem = value
    }

@Suppress("UNCHECKED_CAST")
var <T> JComboBox<T>.selectedItemTyped: T?
    get() = this.selectedItem as T?
    set(value) {
        this.selectedItem = value
    }

/**
 * Inserts, removals and attribute changes all reach the same callback, so the callback cannot tell
 * them apart.
 */
inline fun Document.addDocumentListener(crossinline listener: (DocumentEvent) -> Unit) {
    this.addDocumentListener(object : DocumentListener {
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
 * columnIndex is a position in this column model, and an index out of range fails in getColumn.
 */
fun TableColumnModel.setColumnMaxWidth(columnIndex: Int, maxWidth: Int) {
    val column = this.getColumn(columnIndex)
    column.maxWidth = maxWidth
}
