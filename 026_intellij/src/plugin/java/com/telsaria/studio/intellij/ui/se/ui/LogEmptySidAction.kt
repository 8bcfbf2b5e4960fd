/*
 * Writes a fixed empty-sid warning to the given logger; TrialLicenseActivator logs it before
 * reporting IncorrectData.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.openapi.diagnostic.Logger

object LogEmptySidAction : (Logger) -> Unit {
    override fun invoke(p1: Logger) {
        warnEmptySid(p1)
    }

    fun warnEmptySid(logger: Logger) {
        logger.warn("LS sent empty sid value")
    }
}
