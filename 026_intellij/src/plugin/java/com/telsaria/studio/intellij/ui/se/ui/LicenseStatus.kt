/*
 * License states, each paired with a colour: green for Active, red for both Expired and Banned.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.util.JBIconColors
import java.awt.Color

enum class LicenseStatus(val color: Color) {
    Active(JBIconColors.GREEN),
    Expired(JBIconColors.RED),
    Banned(JBIconColors.RED)
}
