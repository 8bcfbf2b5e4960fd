/*
 * Shortcuts reaching a project's StudioProject instance and its platform version.
 */
package com.telsaria.studio.backend.model

import com.intellij.openapi.project.Project

fun Project.studioProject(): StudioProject = StudioProject.getInstance(this)

val Project.cubaPlatformVersion: String
    get() = studioProject().platformVersion
