/*
 * On dispose, cancels the owner dialog's current progress indicator, or does nothing when it is
 * null.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.openapi.Disposable

internal class IndicatorDisposable(private val owner: SubscriptionInfoDialog) : Disposable {
    override fun dispose() {
        owner.progressIndicator?.cancel()
    }
}
