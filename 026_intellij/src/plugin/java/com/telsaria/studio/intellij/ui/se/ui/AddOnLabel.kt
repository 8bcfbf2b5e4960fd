/*
 * A JBLabel that shows the given text with the add-ons tree icon at its leading edge.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.CubaIcons
import com.intellij.ui.components.JBLabel
import javax.swing.SwingConstants

class AddOnLabel(name: String) : JBLabel(name, CubaIcons.Tree.AddOns, SwingConstants.LEADING)
