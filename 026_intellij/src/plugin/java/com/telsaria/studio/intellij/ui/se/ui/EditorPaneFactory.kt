/*
 * Builds the trial description pane: an HTML editor pane filled by TrialDescriptionSetup, given
 * margins of 0, 5.scale, 0, 5.scale; invoking the object delegates to createEditorPane.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.createHtmlPane
import com.telsaria.studio.intellij.ui.swing.extensions.scale
import com.telsaria.studio.intellij.ui.swing.extensions.withMargin
import javax.swing.JEditorPane

object EditorPaneFactory : () -> JEditorPane {
    override fun invoke(): JEditorPane {
        return createEditorPane()
    }

    fun createEditorPane(): JEditorPane {
        return createHtmlPane(init = TrialDescriptionSetup)
                .withMargin(0, 5.scale, 0, 5.scale)
    }
}
