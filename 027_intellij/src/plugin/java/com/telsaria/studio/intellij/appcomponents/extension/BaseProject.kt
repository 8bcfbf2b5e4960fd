/*
 * Adds an isOutdated check to BaseProject that passes the project, a descriptor and the platform
 * version to AppComponentUtils.isOutdatedComponentVersion, which decides the result.
 */
package com.telsaria.studio.intellij.appcomponents.extension

import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion

fun BaseProject.isOutdated(descriptor: AppComponentDescriptor, platformVersion: PlatformVersion): Boolean =
        AppComponentUtils.isOutdatedComponentVersion(this, descriptor, platformVersion)
