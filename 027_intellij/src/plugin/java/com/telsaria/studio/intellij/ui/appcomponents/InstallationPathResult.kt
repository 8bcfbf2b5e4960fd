/*
 * Sealed base, so a when over CustomPath and MavenLocalPath can be exhaustive.
 */
package com.telsaria.studio.intellij.ui.appcomponents

sealed class InstallationPathResult
