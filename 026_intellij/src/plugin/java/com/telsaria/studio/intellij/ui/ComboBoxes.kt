package com.telsaria.studio.intellij.ui

import javax.swing.JComboBox

/**
 * The combo box's selected item as its element type (null when nothing is selected).
 */
@Suppress("UNCHECKED_CAST")
fun <T> JComboBox<T>.getSelectedItemTyped(): T? = selectedItem as T?

/**
 * Selects the given item (null clears the selection).
 */
fun <T> JComboBox<T>.setSelectedItemTyped(item: T?) {
    selectedItem = item
}
