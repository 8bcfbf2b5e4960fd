/*
 * Supplies a horizontal strut 70.scale() wide, which BorderPanelBuilder places between the
 * radio-button row and the link.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.scale

import java.awt.Component

import javax.swing.Box

internal object HorizontalStrutSupplier : () -> Component {
    override fun invoke(): Component {
        return Box.createHorizontalStrut(70.scale())
    }
}
