/*
 * Click listener that opens the owning label's link in the browser, ignoring the label and data
 * arguments.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ide.BrowserUtil
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.labels.LinkListener

internal class TextLinkListener(private val owner: TextLinkLabel) : LinkListener<String> {
    override fun linkSelected(label: LinkLabel<String>?, data: String?) = openLink(label, data)

    fun openLink(label: LinkLabel<String>?, data: String?) {
        BrowserUtil.browse(owner.link)
    }
}
