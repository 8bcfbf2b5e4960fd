/*
 * Parses a projects group's version string into a platform Version, or null when unparsable.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion

import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.intellij.openapi.util.Version

fun BaseProjectsGroup.parseVersion(): Version? = Version.parseVersion(version)
