/*
 * Creates a new fixed-width horizontal strut on each call, with 70 passed through scale rather
 * than used as a raw pixel count.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.scale
import java.awt.Component
import javax.swing.Box

internal object HorizontalSpacerProvider : () -> Component {

    override fun invoke() = create()

    private fun create(): Component {
        return Box.createHorizontalStrut(70.scale())
    }

}
