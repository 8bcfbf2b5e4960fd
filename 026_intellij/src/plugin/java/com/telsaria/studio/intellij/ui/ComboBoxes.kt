package com.telsaria.studio.intellij.ui

import javax.swing.ComboBoxModel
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

/**
 * The combo box's selected item as its element type, for callers that pass the combo box.
 */
@JvmName("selectedItemTypedOf")
fun <T> getSelectedItemTyped(comboBox: JComboBox<T>): T? = comboBox.getSelectedItemTyped()

/**
 * Selects the given item in the combo box (null clears the selection), for callers that pass it.
 */
@JvmName("selectItemTypedIn")
fun <T> setSelectedItemTyped(comboBox: JComboBox<T>, item: T?) = comboBox.setSelectedItemTyped(item)

/**
 * Selects the given item in the model (null clears the selection).
 */
fun <T> setSelectedItemTyped(model: ComboBoxModel<T>, item: T?) {
    model.selectedItem = item
}
