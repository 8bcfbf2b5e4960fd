/*
 * Maps repository URLs to and from paths relative to the project base directory, returning null
 * when the project has no base path.
 */
package com.telsaria.studio.backend.model

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

fun Repository.projectRelativePath(project: Project): Path? {
    if (url.startsWith("file:/")) {
        val basePath = project.basePath ?: return null
        val projectPath = Paths.get(basePath)
        val parts = url.split(":")
        // Exactly one colon is required: "file:/repo" yields "/repo", but "file:/C:/repo" splits
        // into three parts and gives null.
        val repoPath = if (parts.size == 2)
            Paths.get(parts[1])
        else
            null

        return repoPath?.let { projectPath.relativize(it) }
    }
    return null
}

fun createLocalRepo(project: Project, repoPath: Path): Repository? {
    val basePath = project.basePath ?: return null
    val projectPath = Paths.get(basePath)
    val relativizePath = projectPath.relativize(repoPath)
    return Repository(relativizePath.toString())
}
