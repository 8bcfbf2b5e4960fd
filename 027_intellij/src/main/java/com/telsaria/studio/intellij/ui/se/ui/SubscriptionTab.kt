/*
 * Contract for a tab: an enabled flag, a factory for its panel, and the component that should get
 * focus.
 */
package com.telsaria.studio.intellij.ui.se.ui

import javax.swing.JComponent
import javax.swing.JPanel

interface SubscriptionTab {
    var isEnabled: Boolean

    fun createPanel(): JPanel

    fun getFocusComponent(): JComponent?
}
