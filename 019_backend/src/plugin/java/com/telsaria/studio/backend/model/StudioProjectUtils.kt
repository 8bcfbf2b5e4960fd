/*
 * Project extension shortcuts for reaching the StudioProject service and its platform version.
 */
package com.telsaria.studio.backend.model

import com.intellij.openapi.project.Project

fun Project.studioProject(): StudioProject = StudioProject.getInstance(this)

val Project.cubaPlatformVersion: String
    get() = this.studioProject().platformVersion
