/*
 * Checks a platform version against an npm-style range expression. The version's cleanVersion is
 * parsed under semver4j's NPM rules on each call.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor

import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion
import com.vdurmont.semver4j.Semver

class PlatformRequirement(private val expression: String) {

    fun satisfies(platformVersion: PlatformVersion) =
        Semver(platformVersion.cleanVersion, Semver.SemverType.NPM).satisfies(expression)
}
