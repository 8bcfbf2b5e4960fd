/*
 * Cancels the dialog's current progress indicator, if one is held, when the disposable it is
 * registered with is disposed.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.openapi.Disposable

internal class ProgressDisposer(private val dialog: SubscriptionInfoDialog) : Disposable {
    override fun dispose() {
        dialog.progressIndicator?.cancel()
    }
}
