/*
 * A link label without a background or underline that draws its HTML-wrapped text in the normal
 * foreground color and opens its link through TextLinkListener when clicked.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ui.components.labels.LinkLabel

import java.awt.Color

import javax.swing.Icon

internal class TextLinkLabel(val link: String, private val text: String, name: String, icon: Icon?) : LinkLabel<String>(name, icon) {
    init {
        isOpaque = false
        setPaintUnderline(false)
        setListener(TextLinkListener(this), null)
        setText("<html>$text</html>")
    }

    /**
     * Returning the foreground color keeps the link from being drawn in the usual link color.
     */
    override fun getTextColor(): Color = foreground
}
