/*
 * Starts a TestFrame on the Swing event thread, then reads a Gradle file icon.
 */
package com.telsaria.studio.intellij.ui.login

import icons.GradleIcons
import javax.swing.Icon
import javax.swing.SwingUtilities

fun main() {

    SwingUtilities.invokeLater(Runnable { TestFrame() })

    val icon: Icon = GradleIcons.GradleFile;
}
