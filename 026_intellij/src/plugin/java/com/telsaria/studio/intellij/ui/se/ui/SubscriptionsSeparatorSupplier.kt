/*
 * Builds a titled separator whose title is "Subscriptions" followed by the given suffix.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ui.TitledSeparator

internal class SubscriptionsSeparatorSupplier(private val suffix: String) : () -> TitledSeparator {
    override fun invoke(): TitledSeparator {
        return TitledSeparator("Subscriptions$suffix")
    }
}
