/*
 * Builds the separator above the subscription list; a suffix of " (5)" gives the title
 * "Subscriptions (5)".
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ui.TitledSeparator
import javax.swing.JComponent

class SubscriptionsSeparatorFactory(private val suffix: String) {

    fun createSeparator(): JComponent = TitledSeparator("Subscriptions${suffix}")
}
