/*
 * Routes hyperlink events from an editor pane: an activated link is passed to the optional
 * handler, and any other event only changes the pane's cursor, showing a hand on ENTERED and the
 * default cursor otherwise.
 */
package com.telsaria.studio.intellij.ui.se.ui

import java.awt.Cursor

import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class HyperlinkDispatcher(
    val pane: JEditorPane,
    private val url: String,
    val activationHandler: ((HyperlinkEvent) -> Unit)?
) : HyperlinkListener {
    override fun hyperlinkUpdate(e: HyperlinkEvent) {
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
            // With a null handler, activation does nothing.
            activationHandler?.invoke(e)
        } else {
            pane.cursor = Cursor(if (e.eventType == HyperlinkEvent.EventType.ENTERED) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
        }
    }
}
