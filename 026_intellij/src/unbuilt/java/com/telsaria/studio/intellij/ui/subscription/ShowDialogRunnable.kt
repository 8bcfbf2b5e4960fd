/*
 * Runnable that shows the given license dialog when run.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.intellij.ui.se.ui.LicenseDialog

internal class ShowDialogRunnable(private val dialog: LicenseDialog) : Runnable {
    override fun run() {
        dialog.show()
    }
}
