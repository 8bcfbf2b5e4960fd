/*
 * Creates or replaces etc/logback.xml in the project root from the CUBA tree's Logs node.
 * createElements asks for confirmation when the file already exists, then runs copyLogbackFile
 * inside one write command. copyLogbackFile deletes the old file and copies logback.xml out of the
 * Gradle plugin jar. When the jar path or that entry is missing, it renders a bundled template
 * instead. The resulting PsiFile, if there is one, is returned as the only created element.
 */
package com.telsaria.studio.intellij.action.creation.logging

import com.telsaria.studio.backend.TemplateEngine
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.AppResourceBundle
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.backend.util.StudioFiles
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.CubaActionUtil
import com.telsaria.studio.intellij.action.CubaElementCreationAction
import com.telsaria.studio.intellij.ui.cubatree.project.LogsSection
import com.telsaria.studio.intellij.ui.deployment.FileGenerationHelper
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageUtil
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.io.systemIndependentPath
import java.io.File
import java.nio.file.Paths

class GenerateLogbackConfigAction : CubaElementCreationAction(CubaTreeBundle.message("Actions.new.logback.text"), CubaIcons.Menu.Cuba) {

    override fun isEnabledInMainMenu(e: AnActionEvent, project: Project): Boolean = false

    override fun isEnabledInCubaTree(e: AnActionEvent, project: Project): Boolean {
        // The action is offered only in the CUBA tree, and only when a Logs section node is
        // selected, the platform is 7.2 or newer and the project model is parsed; every other
        // entry point returns false.
        return CubaActionUtil.isOneOfNodesSelected(e, LogsSection::class.java) && PlatformVersion.platform_7_2_plus(project) && StudioProject.isCubaProjectParsed(project)
    }

    override fun isEnabledInProjectTree(e: AnActionEvent, project: Project): Boolean = false

    override fun isEnabledInEditor(e: AnActionEvent, project: Project): Boolean = false

    override fun isEnabledInActionSearch(e: AnActionEvent, project: Project): Boolean = false

    override fun createElements(project: Project, event: AnActionEvent, directory: PsiDirectory): Array<PsiElement> {
        val studioProject = StudioProject.getInstance(project)
        val projectPath = studioProject.path
        // Passing true refreshes the VFS if needed, so a logback.xml written outside the IDE is
        // still found and triggers the overwrite prompt.
        val logbackFile = VfsUtil.findFile(Paths.get(projectPath, "etc/", "logback.xml"), true)

        if (logbackFile != null) {
            val result = MessageUtil.showOkCancelDialog(
                    AppResourceBundle.message("ConfirmDialog.title"),
                    CubaTreeBundle.message("Actions.new.logback.confirm"),
                    "OK",
                    icon = Messages.getQuestionIcon(),
                    project = project)
            // Only Cancel aborts; when there is no existing file the prompt is skipped altogether.
            if (Messages.CANCEL == result)
                return arrayOf()
        }

        // Deleting, copying and saving from the template all run inside this single write command,
        // so they run with write access as one step.
        val configFile = WriteCommandAction.runWriteCommandAction(project, Computable { copyLogbackFile(project, logbackFile, studioProject) })
        // A null from any path means nothing was created, so an empty array is returned instead of
        // failing.
        return arrayOf(configFile ?: return arrayOf())
    }

    private fun copyLogbackFile(project: Project, existingFile: VirtualFile?, studioProject: StudioProject): PsiFile? {
        // The etc directory is created first; if that fails, null is returned before the existing
        // file is touched.
        val targetDir = VfsUtil.createDirectoryIfMissing(Paths.get(studioProject.path, "etc/").systemIndependentPath) ?: return null
        // The old file is removed so that the copy into etc does not clash with a file of the same
        // name.
        existingFile?.delete(this)

        val gradlePluginJarPath = studioProject.gradlePluginJarPath
        if (gradlePluginJarPath == null)
            return generateFileFromTemplate(project)

        val file = StudioFiles.findFileInJar(File(gradlePluginJarPath), "app_home/logback.xml")
            ?: return generateFileFromTemplate(project)

        val copiedFile = VfsUtilCore.copyFile(this, file, targetDir)
        return PsiManager.getInstance(project).findFile(copiedFile)
    }

    private fun generateFileFromTemplate(project: Project): XmlFile? {
        // This message is also logged when the project has no Gradle plugin jar path at all.
        log.info("Logback file not found in cuba gradle plugin")
        val content = TemplateEngine.getInstance().processFile("deployment/logback.xml", HashMap<String, Any>())
        return FileGenerationHelper.saveFile(project, content, "etc/logback.xml", null)
    }

    override fun getCubaModule(): CubaModule = CubaModule.GLOBAL

    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    companion object {
        private val log = Logger.getInstance(GenerateLogbackConfigAction::class.java)
    }
}
