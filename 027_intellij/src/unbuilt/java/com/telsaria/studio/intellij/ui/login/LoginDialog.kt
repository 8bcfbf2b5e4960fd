/*
 * Starts the test login frame on the Swing event dispatch thread.
 */
package com.telsaria.studio.intellij.ui.login

import icons.GradleIcons
import javax.swing.SwingUtilities

fun main() {
    SwingUtilities.invokeLater({ TestFrame() })

    val grModelIcon = GradleIcons.GradleFile
}
