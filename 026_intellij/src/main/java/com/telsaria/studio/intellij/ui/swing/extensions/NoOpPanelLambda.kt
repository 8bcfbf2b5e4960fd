/*
 * Shared stateless function object that takes a JPanel and does nothing.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import javax.swing.JPanel

internal object NoOpPanelLambda : (JPanel) -> Unit {

    override fun invoke(panel: JPanel) = Unit

}
