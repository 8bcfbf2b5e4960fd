/*
 * Wraps any failure during archive unpacking as a trial installation exception.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

class CouldNotExtractZipFileException(cause: Exception?) : TrialInstallationException("Could not extract zip file", cause)
