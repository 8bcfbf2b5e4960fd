/*
 * A label showing one add-on name, with the add-on tree icon placed before the text.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.intellij.CubaIcons
import com.intellij.ui.components.JBLabel
import javax.swing.SwingConstants

class AddOnLabel(name: String) : JBLabel(name, CubaIcons.Tree.AddOns, SwingConstants.LEADING)
