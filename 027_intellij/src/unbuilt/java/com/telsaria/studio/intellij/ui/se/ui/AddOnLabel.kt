/*
 * Defines a label showing a given name, which may be HTML, next to the add-ons tree icon on the
 * leading side.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.CubaIcons.Tree
import com.intellij.ui.components.JBLabel
import javax.swing.SwingConstants

class AddOnLabel(name: String) : JBLabel(name, Tree.AddOns, SwingConstants.LEADING)
