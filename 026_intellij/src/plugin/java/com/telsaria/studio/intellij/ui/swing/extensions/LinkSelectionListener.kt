/*
 * On link selection, calls the action with the value given at construction; the label and item
 * passed in are ignored.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.labels.LinkListener

class LinkSelectionListener<T>(
    private val action: (T) -> Unit,
    private val value: T
) : LinkListener<T> {

    override fun linkSelected(label: LinkLabel<T>?, item: T?) = action(value)
}
