package com.telsaria.studio.intellij.ui.se.extensions

import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel
import net.miginfocom.layout.CC

/**
 * Short forms used by the platform version view: a MigLayout panel, a component added with its
 * constraints, scaled pixel and percent strings, and a checkbox reporting its new state.
 */
fun panel(configure: JPanel.() -> Unit): JPanel = createPanel(configure = configure)

fun addTo(panel: JPanel, component: JComponent, ccConfig: CC.() -> Unit) = panel.addPlain(component, ccConfig)

fun Int.s(): String = px

fun Int.percent(): String = percentString()

fun xCheckbox(text: String?, selected: Boolean, action: (Boolean) -> Unit): JBCheckBox = createCheckBox(text, selected, action)

fun BorderLayoutPanel.addComponent(componentProvider: () -> Component) = addToCenter(componentProvider())
