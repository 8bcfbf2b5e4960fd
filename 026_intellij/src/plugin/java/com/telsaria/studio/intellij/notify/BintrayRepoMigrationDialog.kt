/*
 * Shows a warning that the project still uses Bintray repositories, with a link that rewrites
 * build.gradle, a link to an announcement page and one close button. The do-not-ask checkbox
 * writes into the shared ProjectState that BintrayRepoMigrationNotifications checks before showing
 * the dialog. The rewrite edits a PSI copy of build.gradle and copies its text back only when the
 * project writer reports a change.
 */
package com.telsaria.studio.intellij.notify

import com.telsaria.studio.backend.config.ProjectState
import com.telsaria.studio.backend.model.ProjectFiles
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.PmResourceBundle.message
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl
import com.telsaria.studio.backend.pm.ProjectWriter
import com.telsaria.studio.backend.util.StudioUtils
import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper.CustomCancelAction
import com.telsaria.studio.intellij.ui.se.extensions.linkLabel
import com.intellij.CommonBundle
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.components.JBLabel
import javax.swing.Action
import javax.swing.JComponent
import net.miginfocom.layout.LC
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl

internal class BintrayRepoMigrationDialog(
        project: Project,
        val projectState: ProjectState
) : CubaDialogWrapper(project) {

    init {
        // Returning true from shouldSaveOptionsOnCancel is needed because the only button is a
        // cancel action and the switch link also closes with CANCEL_EXIT_CODE, so otherwise the
        // checkbox would never be saved.
        setDoNotAskOption(object : DialogWrapper.DoNotAskOption.Adapter() {
            override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
                projectState.suppressBintrayRepoNotification = isSelected
            }

            override fun shouldSaveOptionsOnCancel(): Boolean {
                return true
            }

            override fun getDoNotShowMessage(): String = message("BintrayRepoMigrationNotifications.doNotShow")
        })

        // Must follow setDoNotAskOption, because DialogWrapper builds its components here and an
        // option set later would not appear.
        init()

        title = message("BintrayRepoMigrationNotifications.title")
    }

    override fun createCenterPanel(): JComponent {
        // With no insets and a wrap after each component, the label and both links stack in one
        // column.
        val lc = LC().insets("0px").wrapAfter(1)

        val panel = StudioMigPanel(lc).apply {
            add(JBLabel(message("BintrayRepoMigrationNotifications.message")).apply {
                icon = Messages.getWarningIcon()
            })

            add(linkLabel(
                    message("BintrayRepoMigrationNotifications.switchRepo"),
                    null,
                    this@BintrayRepoMigrationDialog,
                    action = {
                        switchRepository()
                        close(CANCEL_EXIT_CODE)
                    }
            ))

            add(linkLabel(message("BintrayRepoMigrationNotifications.announcement"), action = {
                BrowserUtil.browse("https://jfrog.com/blog/into-the-sunset-bintray-jcenter-gocenter-and-chartcenter/")
            }))

        }
        return panel
    }

    override fun createActions(): Array<Action> {
        return listOf<Action>(CustomCancelAction(CommonBundle.getCloseButtonText())).toTypedArray()
    }

    private fun switchRepository() {
        val buildGradle = ProjectFiles.getInstance(project).buildGradle
        buildGradle ?: return

        // Edits go to a copy, so the real document is only touched when an update reports a
        // change.
        val buildGradleCopy = buildGradle.copy() as GroovyFileImpl
        val documentManager = PsiDocumentManager.getInstance(project)
        val studioProject = StudioProject.getInstance(project)

        val projectWriter = ProjectWriter.getInstance(project)

        // Assumes a CUBA repository is set; a null here throws.
        val repository = studioProject.cubaRepository!!

        val url = repository.url

        StudioUtils.runWriteCommandAction(project, message("BintrayRepoMigrationNotifications.switchRepo")) {
            // The old main URL is replaced as a whole by CUBA_REPOSITORY; any other URL goes to
            // updatePremiumRepoUrl, whose boolean likewise says whether the copy changed.
            val updated = if (url == "https://dl.bintray.com/cuba-platform/main") {
                projectWriter.updateCubaRepository(buildGradleCopy, repository, BaseProjectsRepoImpl.CUBA_REPOSITORY)
            } else {
                projectWriter.updatePremiumRepoUrl(url, buildGradleCopy)
            }

            if (updated) {
                // Replaces the document text with the edited copy and commits it, so the PSI
                // matches before the project is refreshed.
                documentManager.getDocument(buildGradle)?.apply {
                    setText(buildGradleCopy.text)
                    documentManager.commitDocument(this)
                }

                CubaNotificationsManager.showNotification(message("BintrayRepoMigrationNotifications.success"), project)
                projectWriter.refreshProject()
            }
        }
    }


}
