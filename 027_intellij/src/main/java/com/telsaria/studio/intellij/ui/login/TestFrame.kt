/*
 * Frame that sizes itself to a fresh LoginPanel's preferred size and shows immediately on
 * construction.
 */
package com.telsaria.studio.intellij.ui.login

import javax.swing.JFrame

class TestFrame : JFrame("Login") {

    init {
        val panel = LoginPanel()
        add(panel)
        setSize(panel.preferredSize.width, panel.preferredSize.height)
        isVisible = true
    }
}
