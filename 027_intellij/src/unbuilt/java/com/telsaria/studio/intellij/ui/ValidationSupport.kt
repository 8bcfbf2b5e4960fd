/*
 * Runs a validation callback on an Alarm tied to the parent disposable, rescheduling it 300 ms
 * after each run from startValidation until stopValidation or disposal. Each run reports the
 * message of the last component-less validation info through setErrorText, or null if there is
 * none.
 */
package com.telsaria.studio.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.util.Alarm

/**
 * Support to get async validation info
 */
class ValidationSupport(private val validateAll: () -> List<ValidationInfo>,
                        private val setErrorText: (String?) -> Unit,
                        private val parentDisposable: Disposable) {

    private val alarm: Alarm

    /**
     * Keeps a second startValidation call from scheduling a duplicate loop.
     */
    private var validationRunning = false

    init {
        alarm = Alarm(parentDisposable)
    }


    fun startValidation() {
        if (validationRunning) {
            return
        }
        validationRunning = true
        alarm.cancelAllRequests()

        alarm.addRequest(this::doValidation, 300)
    }

    internal fun doValidation() {
        if (Disposer.isDisposed(parentDisposable) || !validationRunning) {
            return
        }
        val validationInfoList = validateAll()

        if (validationInfoList.isEmpty()) {
            setErrorText(null)
        } else {
            var errorText: String? = null
            for (validationInfo in validationInfoList) {
                if (validationInfo.component == null) {
                    // A later component-less entry overwrites an earlier one, so the last one
                    // wins; a list holding only component-bound entries yields null.
                    errorText = validationInfo.message
                }
            }
            setErrorText(errorText)
        }

        // Reschedules itself; the flag check at the top ends the loop after stopValidation.
        alarm.addRequest(this::doValidation, 300)
    }

    fun stopValidation() {
        if (!validationRunning) {
            return
        }
        validationRunning = false
        alarm.cancelAllRequests()
    }

    /**
     * Calls validateAll synchronously, separately from the polling loop.
     */
    fun hasErrors(): Boolean {
        return validateAll().isNotEmpty()
    }
}
