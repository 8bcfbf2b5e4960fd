/*
 * Turns a from/to version pair into readable migration change descriptions for the given project.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.migration

import com.telsaria.studio.intellij.ui.pm.MigrationProcessor
import com.intellij.openapi.project.Project

fun getMigrationChanges(project: Project, fromVersion: String, toVersion: String): List<String> {
    val versionMigrators = MigrationProcessor
            .getInstance(project)
            .getVersionMigrators(fromVersion, toVersion)

    // The descriptions keep the order in which the processor returned the migrators.
    return versionMigrators.map { it.description }
}
