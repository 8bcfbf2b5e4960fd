/*
 * Opens a visible frame that holds a LoginPanel and takes the panel's preferred size.
 */
package com.telsaria.studio.intellij.ui.login

import javax.swing.JFrame

class TestFrame : JFrame("Login") {
    init {
        val panel = LoginPanel()
        add(panel)

        size = panel.preferredSize
        isVisible = true
    }
}
