/*
 * Runnable queued when the user declines the trial; it ends the dialog's trial-request operation.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.intellij.ui.se.ui.OperationType

internal class TrialFailedRunnable(
        private val task: RequestTrialTask
) : Runnable {
    override fun run() {
        task.dialog.handleOperation(false, OperationType.REQUEST_TRIAL_SUBSCRIPTION)
    }
}
