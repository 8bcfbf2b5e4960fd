/*
 * Parses a project's presentation GAV into artifact coordinates on every access.
 */
package com.telsaria.studio.intellij.appcomponents.util

import com.telsaria.studio.backend.model.base.BaseProject

val BaseProject.artifactCoordinates: ArtifactCoordinates
    get() = ArtifactCoordinates.parse(presentationGav)
