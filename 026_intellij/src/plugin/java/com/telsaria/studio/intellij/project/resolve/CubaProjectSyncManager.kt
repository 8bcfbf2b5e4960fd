package com.telsaria.studio.intellij.project.resolve

import com.telsaria.studio.backend.events.ProjectDataImportFailedListener
import com.telsaria.studio.backend.events.ProjectDataImportedListener
import com.telsaria.studio.backend.model.ProjectFiles
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.AppResourceBundle
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.CommonBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.util.CrcUtils
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.showYesNoDialog
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.gradle.util.GradleConstants
import java.nio.file.Path

/**
 * Keeps Gradle re-import in step with the user's actions. Both bus connections are bound to this
 * manager and go away when it is disposed.
 */
class CubaProjectSyncManager(val project: Project)
    : ProjectDataImportFailedListener, ProjectDataImportedListener, Disposable {

    /**
     * Written by saveGradleFilesCRC and read by isProjectSynced without a lock. 0 means no CRC has
     * been saved in this session.
     */
    @Volatile
    private var gradleFilesCRC: Long = 0L

    /**
     * Set only by syncProject. It runs at most once, after the next successful import, and is
     * dropped if that import fails.
     */
    private var refreshCallback: Runnable? = null

    init {
        project.messageBus.connect(this)
                .subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this)
        project.messageBus.connect(this)
                .subscribe(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC, this)
    }

    companion object {

        @JvmStatic
        fun getInstance(project: Project): CubaProjectSyncManager = project.getService(CubaProjectSyncManager::class.java)
    }

    override fun dispose() {
    }

    override fun projectImported() {
        if (refreshCallback != null) {
            // Cleared right after scheduling, so a later import does not run the same callback
            // again.
            ExternalSystemUtil.invokeLater(project, refreshCallback!!)
            refreshCallback = null
        }
    }

    override fun projectImportFailed() {
        refreshCallback = null
    }

    private val cubaProjectState : CubaProjectState
        get() = CubaProjectState.getInstance(project)

    private val buildGradlePath : Path
        get() = ProjectFiles.getInstance(project).buildGradlePath

    private val settingsGradlePath : Path
        get() = ProjectFiles.getInstance(project).settingsGradlePath

    /**
     * Check if Gradle project files are not changed since the CRC stored in the project state.
     */
    fun isStateUpToDate(): Boolean {
        // A null saved CRC counts as up to date, so a project with no stored CRC is never flagged.
        val savedCrc = cubaProjectState.gradleFilesCRC
        if (savedCrc != null) {
            // Passing true refreshes the VFS first, so files changed outside the IDE are seen. A
            // missing Gradle file counts as changed.
            val buildGradle = VfsUtil.findFile(buildGradlePath, true) ?: return false
            val settingsGradle = VfsUtil.findFile(settingsGradlePath, true) ?: return false

            return savedCrc == calculateCrc(buildGradle, settingsGradle)
        }

        return true
    }

    /**
     * Checks if cuba project was parsed and actual state of Gradle project files is synced by Gradle and runs
     * a passed callback in that case.
     *
     * If not parsed, it requires a user confirmation for importing Gradle project.
     *
     * If project data is not synchronized with actual state of Gradle files it shows confirmation dialog to user that
     * will synchronize project. If it is confirmed, it runs importing of Gradle project.
     *
     * @param callback is executed after importing or synchronization
     */
    fun checkSyncedAndRun(callback: Runnable) {
        if (!isProjectParsed()) {
            val title = AppResourceBundle.message("CubaProjectSyncManager.project.not.imported.title")
            val message = AppResourceBundle.message("CubaProjectSyncManager.project.not.imported.message")
            val importButtonText = AppResourceBundle.message("CubaProjectSyncManager.project.not.imported.import")
            val cancelButtonText = CommonBundle.getCancelButtonText()
            if (showYesNoDialog(title, message, project, importButtonText, cancelButtonText)) {
                // The callback is not run here. It waits for projectImported and is lost if the
                // user cancels or the import fails.
                syncProject(callback)
            }
            return
        }
        if (!isProjectSynced()) {
            val title = AppResourceBundle.message("CubaProjectSyncManager.warning.title")
            val message = AppResourceBundle.message("CubaProjectSyncManager.warning.message")
            val yesButtonText = AppResourceBundle.message("CubaProjectSyncManager.warning.yes")
            val cancelButtonText = CommonBundle.getCancelButtonText()
            if (showYesNoDialog(title, message, project, yesButtonText, cancelButtonText)) {
                syncProject(callback)
            }
            return
        }
        callback.run()
    }

    private fun syncProject(callback: Runnable) {
        // forceWhenUptodate makes Gradle import even when it thinks nothing changed. The call
        // returns before the import finishes.
        ExternalSystemUtil.refreshProjects(ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                .forceWhenUptodate(true).use(ProgressExecutionMode.START_IN_FOREGROUND_ASYNC))
        refreshCallback = callback
    }

    /**
     * Saves a crc of the Gradle files, both in memory and in the project state,
     * for checking further synchronization
     */
    fun saveGradleFilesCRC() {
        // If either file is missing, both the in-memory and the persisted CRC keep their old
        // values.
        val buildGradle = VfsUtil.findFile(buildGradlePath, true) ?: return
        val settingsGradle = VfsUtil.findFile(settingsGradlePath, true) ?: return
        gradleFilesCRC = calculateCrc(buildGradle, settingsGradle)
        cubaProjectState.gradleFilesCRC = gradleFilesCRC
    }

    /**
     * Check that project model was parsed.
     */
    private fun isProjectParsed(): Boolean {
        return StudioProject.isCubaProjectParsed(project)
    }

    /**
     * Check that there were no changes in build.gradle or settings.gradle since the CRC was saved
     */
    private fun isProjectSynced(): Boolean {
        // no CRC has been saved yet
        if (gradleFilesCRC == 0L) {
            return true
        }

        val buildGradle = VfsUtil.findFile(buildGradlePath, true) ?: return false
        val settingsGradle = VfsUtil.findFile(settingsGradlePath, true) ?: return false

        // Saves the Gradle files' open editors first, so unsaved edits count toward the CRC
        // (FileDocumentManager.saveAllDocuments, which kotlin-compiler's FileDocumentManager lacks).
        val documentManager = FileDocumentManager.getInstance()
        listOf(buildGradle, settingsGradle).mapNotNull { documentManager.getCachedDocument(it) }
                .forEach { documentManager.saveDocument(it) }
        return gradleFilesCRC == calculateCrc(buildGradle, settingsGradle)
    }

    /**
     * The result is the sum of both files' CRCs, e.g. 100 + 23 gives 123.
     */
    private fun calculateCrc(buildGradleFile: VirtualFile, settingsGradleFile: VirtualFile): Long {
        val list: MutableList<Long> = mutableListOf()
        MetadataUtil.ra(Runnable {
            list += CrcUtils.calculateCrc(buildGradleFile, project) + CrcUtils.calculateCrc(settingsGradleFile, project)
        })
        // Throws if the runnable did not add a value before MetadataUtil.ra returned.
        return list.first()
    }
}
