/*
 * Re-runs a set of validations every 300 ms while started and reports the message through
 * setErrorText. startValidation schedules the first run, each run schedules the next, and
 * stopValidation or disposal of the parent ends the chain. hasErrors runs the validations at once,
 * whether or not the loop is running.
 */
package com.telsaria.studio.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.util.Alarm

class ValidationSupport(
        private val validateAll: () -> List<ValidationInfo>,
        private val setErrorText: (String?) -> Unit,
        private val parentDisposable: Disposable) {

    private val alarm = Alarm(parentDisposable)
    /**
     * This flag makes start and stop idempotent, and a run that is already queued also checks it.
     */
    private var validationRunning = false

    fun startValidation() {
        if (validationRunning) return
        validationRunning = true
        alarm.cancelAllRequests()
        // Clearing any queued runs first keeps a single 300 ms chain, for example with runs at
        // about 300, 600 and 900 ms.
        alarm.addRequest({ doValidation() }, 300)
    }

    fun stopValidation() {
        if (!validationRunning) return
        validationRunning = false
        alarm.cancelAllRequests()
    }

    fun hasErrors() = validateAll().isNotEmpty()

    private fun doValidation() {
        // Returning here without rescheduling is what ends the loop.
        if (Disposer.isDisposed(parentDisposable) || !validationRunning) return

        val validations = validateAll()
        if (validations.isEmpty()) {
            setErrorText(null)
        } else {
            // Only errors without a component set the text, and the last such error wins. If every
            // error has a component, the text is cleared.
            var errorText: String? = null
            for (validation in validations) {
                if (validation.component == null) {
                    errorText = validation.message
                }
            }
            setErrorText(errorText)
        }

        // The loop reschedules only after a completed pass, so a validateAll that throws stops the
        // polling.
        alarm.addRequest({ doValidation() }, 300)
    }
}
