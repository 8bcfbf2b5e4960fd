/*
 * Creates a new JSeparator on each call, so no instance is shared between callers.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import javax.swing.JSeparator

object SeparatorFactory : () -> JSeparator {
    override fun invoke(): JSeparator = JSeparator()
}
