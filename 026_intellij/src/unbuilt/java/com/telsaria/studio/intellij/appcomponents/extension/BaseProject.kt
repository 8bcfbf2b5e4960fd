/*
 * Extension shorthand for asking a BaseProject whether it is outdated for a given descriptor and
 * platform version. The decision rests entirely on AppComponentUtils.isOutdatedComponentVersion.
 */
package com.telsaria.studio.intellij.appcomponents.extension

import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion

fun BaseProject.isOutdated(descriptor: AppComponentDescriptor, platformVersion: PlatformVersion) : Boolean {
    return AppComponentUtils.isOutdatedComponentVersion(this, descriptor, platformVersion)
}
