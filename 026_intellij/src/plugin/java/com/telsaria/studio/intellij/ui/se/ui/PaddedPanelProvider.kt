/*
 * Builds the trial description pane by passing TrialDescriptionPane to createHtmlPane as its
 * configuration, then wraps the result in withBorder(0, 5.scale(), 0, 5.scale()), so two sides get
 * scaled padding and two get none.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.createHtmlPane
import com.telsaria.studio.intellij.ui.se.extensions.scale
import com.telsaria.studio.intellij.ui.se.extensions.withBorder
import javax.swing.JComponent

internal object PaddedPanelProvider : () -> JComponent {

    override fun invoke(): JComponent = create()

    private fun create(): JComponent {
        return createHtmlPane(configuration = TrialDescriptionPane).withBorder(0, 5.scale(), 0, 5.scale())
    }

}
