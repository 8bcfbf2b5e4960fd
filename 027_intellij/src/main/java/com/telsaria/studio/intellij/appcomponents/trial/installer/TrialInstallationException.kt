/*
 * Common abstract base for trial install failures, carrying a message and an optional cause.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

abstract class TrialInstallationException(
        message: String,
        cause: Exception?
        ): Exception(message, cause)
