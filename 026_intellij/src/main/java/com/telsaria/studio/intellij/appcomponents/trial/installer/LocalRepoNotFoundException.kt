/*
 * Raised when the local Maven repository needed for a trial installation cannot be found.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

class LocalRepoNotFoundException @JvmOverloads constructor(cause: Exception? = null) :
        TrialInstallationException("Could not find local maven repo", cause)
