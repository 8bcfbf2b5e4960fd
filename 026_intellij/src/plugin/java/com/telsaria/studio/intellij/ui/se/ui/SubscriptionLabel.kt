/*
 * Declares a label that shows a subscription name with the add-ons tree icon placed before the
 * text.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.CubaIcons
import com.intellij.ui.components.JBLabel
import javax.swing.SwingConstants

class SubscriptionLabel(name: String) : JBLabel(name, CubaIcons.Tree.AddOns, SwingConstants.LEADING)
