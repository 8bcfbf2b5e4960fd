/*
 * Places the owner's key and trial radio buttons side by side through horizontalPanelOf, with
 * 10.scale() as the first argument and the key radio first.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.horizontalPanelOf
import com.telsaria.studio.intellij.ui.se.extensions.scale
import java.awt.Component

internal class ButtonRowProvider(private val owner: ActivationDialog) : () -> Component {

    override fun invoke() = create()

    private fun create(): Component {
        return horizontalPanelOf(10.scale(), owner.keyRadio, owner.trialRadio)
    }

}
