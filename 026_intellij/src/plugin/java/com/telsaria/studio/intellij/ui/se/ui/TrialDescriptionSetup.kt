/*
 * Fills an editor pane with the trial description: it sets the tooltip font, then replaces the
 * pane's text with two HTML paragraphs, the second offset by a 5px top margin; invoking the object
 * delegates to configureText.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.util.ui.UIUtil
import javax.swing.JEditorPane

object TrialDescriptionSetup : (JEditorPane) -> Unit {
    override fun invoke(p1: JEditorPane) {
        configureText(p1)
    }

    fun configureText(pane: JEditorPane) {
        pane.font = UIUtil.getToolTipFont()
        pane.text = "<p>Trial subscription lasts 28 days.</p>\n" +
                "<p style='margin-top: 5px'>It does not impose any obligations upon the user. " +
                "It does not cause any charges and will be deactivated automatically " +
                "after trial period is ended.</p>"
    }
}
