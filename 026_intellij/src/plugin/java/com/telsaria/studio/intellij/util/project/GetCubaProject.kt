package com.telsaria.studio.intellij.util.project

import com.telsaria.studio.backend.model.StudioProject
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

// Returns the first open project that has been parsed as a CUBA project
fun getCubaProject(): Project? {
    // Null when no open project qualifies; with several, the order of openProjects decides which
    // one is returned.
    return ProjectManager.getInstance().openProjects.firstOrNull { StudioProject.isCubaProjectParsed(it) }
}
