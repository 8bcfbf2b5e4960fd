/*
 * Holds the state behind a platform version change screen: the version being migrated from, the
 * selected target, the offered versions and the stable-only flag. Risk estimates and release notes
 * are always computed from fromVersion to a given target. The view model gets them from the
 * injected estimator and provider, which default to a new estimator and the project service.
 * Assigning versions notifies every registered listener, so a view must add itself to
 * versionChangedListeners to follow later list changes.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.change

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.ui.pm.MigrationInformationDialog
import com.telsaria.studio.intellij.ui.pm.platformVersion.migration.MigrationRiskEstimation
import com.telsaria.studio.intellij.ui.pm.platformVersion.migration.MigrationRisksEstimator
import com.telsaria.studio.intellij.ui.pm.platformVersion.migration.getMigrationChanges
import com.telsaria.studio.intellij.ui.pm.platformVersion.relaseNotes.ReleaseNotes
import com.telsaria.studio.intellij.ui.pm.platformVersion.relaseNotes.ReleaseNotesProvider
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.properties.Delegates

class ChangePlatformVersionViewModel(
    private val project: Project,
    val fromVersion: String,
    var selectedVersion: VersionInfo?,
    initVersions: List<VersionInfo>,
    var stableOnly: Boolean,

    releaseNotesProvider: ReleaseNotesProvider = project.service(),
    migrationRisksEstimator: MigrationRisksEstimator = MigrationRisksEstimator()
) {
    private val releaseNotesProvider = releaseNotesProvider
    private val migrationRisksEstimator = migrationRisksEstimator

    /**
     * Listeners run on every assignment, even when the new list equals the old one. The initial
     * value from initVersions fires nothing.
     */
    var versions: List<VersionInfo> by Delegates.observable(initVersions) { _, _, new ->
        versionChangedListeners.forEach { it(new) }
    }

    val versionChangedListeners = mutableListOf<(List<VersionInfo>) -> Unit>()

    fun getMigrationRiskEstimation(toVersion: String): MigrationRiskEstimation? =
        migrationRisksEstimator.estimate(fromVersion, toVersion)

    fun getAllMajorMinorReleaseNotes(toVersion: String): List<ReleaseNotes> =
        releaseNotesProvider.getAllMajorMinorReleaseNotes(fromVersion, toVersion)


    /**
     * Does nothing when no version is selected. Otherwise the migration changes from fromVersion
     * to the selected version's visible name are joined with the default comma separator to form
     * the dialog text.
     */
    fun showMigrationInfo() {
        selectedVersion?.also { version ->
            val txt = getMigrationChanges(project, fromVersion, version.visibleName)
                .joinToString { it }
            val dialog = MigrationInformationDialog(
                project,
                PmResourceBundle.message("processor.short.dialog.msg", version.visibleName),
                txt,
                false
            )
            dialog.show()
        }
    }

    fun getProjectRepos(): List<Repository> {
        return project.studioProject().repositories
    }
}
