/*
 * Sealed base class for errors raised while installing a trial add-on.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

sealed class TrialInstallationException(message: String, cause: Exception?) : Exception(message, cause)
