/*
 * Tests a platform version's cleaned string against the stored NPM-style semver range expression.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor

import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion
import com.vdurmont.semver4j.Semver

class PlatformRequirement(private val expression: String) {

    fun satisfies(platformVersion: PlatformVersion): Boolean =
        Semver(platformVersion.cleanVersion, Semver.SemverType.NPM).satisfies(expression)
}
