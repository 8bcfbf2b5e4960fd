/*
 * Returns a new panel from newSimplePanel on every call; TrialSectionsBuilder adds it as its third
 * section without passing an adjust argument.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.newSimplePanel
import javax.swing.JComponent

internal object EmptyComponentProvider : () -> JComponent {

    override fun invoke(): JComponent = create()

    private fun create(): JComponent {
        return newSimplePanel()
    }

}
