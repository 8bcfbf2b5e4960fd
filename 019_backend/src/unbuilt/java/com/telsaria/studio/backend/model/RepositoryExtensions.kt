/*
 * Converts between repository URLs and paths relative to the project base directory; both
 * functions return null when the project has no base path.
 */
package com.telsaria.studio.backend.model

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

fun Repository.projectRelativePath(project: Project): Path? {
    if (!url.startsWith("file:/")) {
        return null
    }
    val basePath = project.basePath ?: return null
    val path = Paths.get(basePath)
    // Only a URL with exactly one colon passes, so file:/repo gives /repo, while a path holding
    // another colon yields null.
    val split = url.split(":")
    return if (split.size != 2) {
        null
    } else {
        path.relativize(Paths.get(split[1]))
    }
}

fun createLocalRepo(project: Project, repoPath: Path): Repository? {
    val basePath = project.basePath ?: return null
    val mavenHome: Path = Paths.get(basePath)
    val relativize = mavenHome.relativize(repoPath)
    return Repository(relativize.toString())
}
