/*
 * Asks the project's MigrationProcessor for the migrators between the two versions and returns
 * their descriptions in the order the processor returns them.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.migration

import com.telsaria.studio.intellij.ui.pm.MigrationProcessor
import com.intellij.openapi.project.Project

fun getMigrationChanges(project: Project,
                        fromVersion: String,
                        toVersion: String): List<String> {
    val versionMigrators = MigrationProcessor.getInstance(project).getVersionMigrators(fromVersion, toVersion)
    return versionMigrators.map { it.description }
}
