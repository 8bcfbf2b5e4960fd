/*
 * Singleton variant of InstallationPathResult that carries no path.
 */
package com.telsaria.studio.intellij.ui.appcomponents

object MavenLocalPath : InstallationPathResult()
