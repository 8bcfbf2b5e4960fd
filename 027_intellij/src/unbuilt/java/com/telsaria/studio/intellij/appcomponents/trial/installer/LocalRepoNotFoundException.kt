/*
 * Signals that the local Maven repository could not be located; the cause is optional.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

class LocalRepoNotFoundException(cause: Exception? = null) : TrialInstallationException("Could not find local maven repo", cause)
