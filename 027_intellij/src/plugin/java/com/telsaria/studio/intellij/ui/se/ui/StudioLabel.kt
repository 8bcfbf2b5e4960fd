/*
 * Defines one shared label object showing Studio with its icon on the leading side, so every use
 * shares the same Swing component.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.CubaIcons
import com.intellij.ui.components.JBLabel
import javax.swing.SwingConstants

object StudioLabel : JBLabel("Studio", CubaIcons.CubaStudioMaterial, SwingConstants.LEADING)
