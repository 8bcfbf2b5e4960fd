/*
 * Theme-aware icon colors; each JBColor takes a light-theme value followed by a dark-theme value.
 */
package com.telsaria.studio.intellij.ui.util

import com.intellij.ui.JBColor

object JBIconColors {
    val RED: JBColor = JBColor(0xdb5860, 0xc75450)

    val YELLOW: JBColor = JBColor(0xeda200, 0xf0a732)

    val GREEN: JBColor = JBColor(0x59a869, 0x499c54)

    val BLUE: JBColor = JBColor(0x389fd6, 0x3592c4)
}
