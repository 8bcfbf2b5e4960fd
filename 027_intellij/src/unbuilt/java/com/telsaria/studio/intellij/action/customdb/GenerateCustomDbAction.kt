/*
 * Generates custom database files for a project, reports them and re-imports the Gradle project.
 * doActionPerformed shows CustomDbDialog and stops if it is cancelled. Otherwise CustomDbLoader
 * creates the files inside a write command. The created paths are grouped by directory into an
 * HTML notification whose links open each file. A background Gradle refresh then runs, and the
 * link listener resolves files only when a link is clicked.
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
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.plugins.gradle.util.GradleConstants
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.event.HyperlinkEvent

class GenerateCustomDbAction : CubaProjectAction(PmResourceBundle.message("ProjectNavigatorContent.customDb.title") + "...") {
    companion object {
        private val log = Logger.getInstance(GenerateCustomDbAction::class.java)
    }

    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        val dialog = CustomDbDialog(project)
        // showAndGet returns false when the dialog is closed without confirming, so nothing is
        // written.
        if (!dialog.showAndGet()) {
            return
        }

        // File creation changes the project, so it runs inside a write command; the returned set
        // holds the created paths.
        val changelogsCreated = WriteCommandAction.writeCommandAction(project).compute<Set<Path>, RuntimeException> {
            CustomDbLoader.getInstance(project).createCustomDbFiles(dialog.dbInfo)
        }

        val notificationDetails = StringBuilder()
        notificationDetails.append(PmResourceBundle.message("CustomDbPage.dbFilesCreated.subtitle"))
        // LinkedHashMap keeps directories in the order in which each one's first file appears in
        // the set.
        val dirFiles = LinkedHashMap<String, MutableList<String>>()

        // group created file names by their directory
        changelogsCreated.forEach {
            // Example: a/b/x.xml and a/b/y.xml both land under key a/b as [x.xml, y.xml].
            dirFiles.computeIfAbsent(it.parent.toString()) { arrayListOf<String>() }
                .add(it.fileName.toString())
        }
        // Each directory heading has matches of PATH_SEPARATORS replaced by dots, so a/b shows as
        // a.b, followed by a nested list of its files; each link target is the directory joined
        // with the file name.
        notificationDetails.append(dirFiles.entries.toUnorderedHtmlList { (packagePath, fileNames) ->
            StudioRegex.PATH_SEPARATORS.matcher(packagePath).replaceAll(".") +
                    fileNames.toUnorderedHtmlList {
                        PmResourceBundle.message("CustomDbPage.dbFilesCreated.fileLink", Paths.get(packagePath, it).toString(), it)
                    }
        })

        val fileEditorManager = FileEditorManager.getInstance(project)
        val searchHelper = SearchHelper.getInstance(project)
        val listener = object : NotificationListener {
            override fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent) {
                // event.description is the clicked link's target; the file is looked up through
                // SearchHelper, and a miss is only logged.
                val file = searchHelper.findFile(event.description, PsiFile::class.java, false)
                val virtualFile = file?.virtualFile
                if (virtualFile == null) {
                    log.warn("File not found: " + event.description)
                } else {
                    fileEditorManager.openFile(virtualFile, true)
                }
            }
        }

        CubaNotificationsManager.showNotification(
            PmResourceBundle.message("CustomDbPage.dbFilesCreated.title"),
            notificationDetails.toString(),
            NotificationType.INFORMATION, project, listener, true
        )

        // The refresh runs asynchronously in the background, so this method returns before the
        // import finishes.
        val importSpec = ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                .build()
        ExternalSystemUtil.refreshProjects(importSpec)
    }
}
