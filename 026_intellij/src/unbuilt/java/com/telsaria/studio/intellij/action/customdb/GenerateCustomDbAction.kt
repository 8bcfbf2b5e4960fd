/*
 * Handles the command that, once the user confirms a CustomDbDialog, writes custom database files
 * inside a write command and then shows an information notification listing them. The notification
 * groups the files by directory and shows each file as a link. Clicking a link looks up the link's
 * description with SearchHelper and opens the file in an editor. The action ends by starting a
 * background Gradle refresh. The companion builds the HTML for each directory group and each file
 * link.
 */
package com.telsaria.studio.intellij.action.customdb

import com.telsaria.studio.backend.StudioRegex
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.toUnorderedHtmlList
import com.telsaria.studio.intellij.action.CubaProjectAction
import com.telsaria.studio.intellij.ui.customdb.CustomDbDialog
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.plugins.gradle.util.GradleConstants

class GenerateCustomDbAction : CubaProjectAction(PmResourceBundle.message("ProjectNavigatorContent.customDb.title") + "...") {

    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        val dialog = CustomDbDialog(project)
        // If the dialog is cancelled, the action stops before any file is written, any
        // notification is shown or any refresh is started.
        if (!dialog.showAndGet()) return

        // File creation runs inside a write command so that it may change project files as one
        // command, and the returned set of paths drives everything that follows.
        val createdFiles = WriteCommandAction.writeCommandAction(project).compute<Set<Path>, RuntimeException> {
            CustomDbLoader.getInstance(project).createCustomDbFiles(dialog.dbInfo)
        }

        var msg = PmResourceBundle.message("CustomDbPage.dbFilesCreated.subtitle")
        // Paths are grouped by parent directory, so a/b/X.xml and a/b/Y.xml become one entry "a/b"
        // -> [X.xml, Y.xml], which entryHtml then renders.
        msg += toUnorderedHtmlList(createdFiles.groupBy(
                { it.parent.toString() },
                { it.fileName.toString() }
        ).entries, ::entryHtml)
        val fileEditorManager = FileEditorManager.getInstance(project)
        val searchHelper = SearchHelper.getInstance(project)
        // The listener resolves the clicked link's description through SearchHelper, and if there
        // is no PSI file or no virtual file the click is only logged.
        val listener = NotificationListener { notification, hyperlinkEvent ->
            val file = searchHelper.findFile(hyperlinkEvent.description, PsiFile::class.java, false)
            val virtualFile = file?.virtualFile
            if (virtualFile == null) {
                log.warn("File not found: " + hyperlinkEvent.description)
                return@NotificationListener
            }
            fileEditorManager.openFile(virtualFile, true)
        }
        CubaNotificationsManager.showNotification(
                PmResourceBundle.message("CustomDbPage.dbFilesCreated.title"),
                msg,
                NotificationType.INFORMATION,
                project,
                listener,
                true)
        // Starts a Gradle re-import in background async mode, so this method returns without
        // waiting for it to finish.
        ExternalSystemUtil.refreshProjects(ImportSpecBuilder(project, GradleConstants.SYSTEM_ID).use(ProgressExecutionMode.IN_BACKGROUND_ASYNC).build())
    }

    /**
     * Update checks for this action run on the event dispatch thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    companion object {

        private val log = Logger.getInstance(GenerateCustomDbAction::class.java)

        private fun fileLinkHtml(path: String, name: String): String {
            // Joins the directory and the file name with the platform separator, so "a/b" and
            // "X.xml" give "a/b/X.xml" on Unix, and passes both the full path and the bare name to
            // the message template.
            return PmResourceBundle.message("CustomDbPage.dbFilesCreated.fileLink", Paths.get(path, name).toString(), name)
        }

        private fun entryHtml(entry: Map.Entry<String, List<String>>): String {
            val path = entry.key
            val files = entry.value
            // Only the heading has its separators matched by PATH_SEPARATORS replaced with dots,
            // for example "a/b" becomes "a.b", while each link is still built from the original
            // path.
            return StudioRegex.PATH_SEPARATORS.matcher(path).replaceAll(".") + toUnorderedHtmlList(files) { f ->
                fileLinkHtml(path, f)
            }
        }
    }
}
