package com.telsaria.studio.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.util.Alarm

class ValidationSupport(
    private val validateAll: () -> List<ValidationInfo>,
    private val setErrorText: (String?) -> Unit,
    private val parentDisposable: Disposable
) {

    private val alarm = Alarm(parentDisposable)
    private var validationRunning = false

    /**
     * Calls made while validation is running are ignored. Once started, validation polls every 300
     * ms until stopped or the parent is disposed.
     */
    fun startValidation() {
        if (validationRunning) return
        validationRunning = true
        alarm.cancelAllRequests()
        alarm.addRequest({ doValidation() }, 300)
    }

    private fun doValidation() {
        // This guards against a queued request firing after disposal or after stopValidation.
        if (!alarm.isDisposed && validationRunning) {

            val validationErrors = validateAll.invoke()
            if (validationErrors.isEmpty()) {
                setErrorText(null)
            } else {
                // Each unbound error overwrites the previous text, so the last one is shown. If
                // every error is bound to a component, the text is cleared.
                var errorText: String? = null
                for (validationError in validationErrors) {
                    // Only errors not bound to a component are shown as dialog-level text
                    if (validationError.component == null) {
                        errorText = validationError.message
                    }
                }
                setErrorText(errorText)
            }
            alarm.addRequest({ doValidation() }, 300)
        }
    }

    fun stopValidation() {
        if (!validationRunning) return
        validationRunning = false
        alarm.cancelAllRequests()
    }

    /**
     * This runs a full validation synchronously, whether or not polling is active.
     */
    fun hasErrors(): Boolean {
        return validateAll.invoke().isNotEmpty()
    }
}
