/*
 * Prepares the trial description editor pane: it uses the tooltip font from UIUtil and sets the
 * text to two HTML paragraphs; PaddedPanelProvider hands it to createHtmlPane.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.util.ui.UIUtil
import javax.swing.JEditorPane

internal object TrialDescriptionPane : (JEditorPane) -> Unit {

    override fun invoke(pane: JEditorPane) = configure(pane)

    private fun configure(pane: JEditorPane) {
        pane.font = UIUtil.getToolTipFont()
        // trimIndent removes the indentation shared by the raw string's lines, so the markup
        // begins at the left margin.
        pane.text = """
            <p>Trial subscription lasts 28 days.</p>
            <p style='margin-top: 5px'>It does not impose any obligations upon the user. It does not cause any charges and will be deactivated automatically after trial period is ended.</p>
            """.trimIndent()
    }

}
