/*
 * Copies a bundled screen template into the project's studio-templates/screen folder under a name
 * the user picks, then opens its settings.xml in the editor. copySelectedTemplate asks for the
 * directory name, creates the directory and copies the settings XSD into the screen folder. It
 * then copies the template's directory tree and any files listed by the template's source items
 * that are not yet present. Copy failures are logged or printed rather than thrown, so the
 * returned value only shows whether settings.xml could be found afterwards.
 */
package com.telsaria.studio.intellij.action.creation.template

import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.model.CommonTemplate
import com.telsaria.studio.backend.model.CommonTemplate.SourceFileItem
import com.telsaria.studio.backend.util.StudioUtils
import com.telsaria.studio.intellij.CubaResourceBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import org.hsqldb.lib.FileUtil
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class CopyTemplateHelper(val project: Project) {
    private val fileEditorManager = FileEditorManager.getInstance(project)
    private val log = Logger.getInstance(CopyTemplateHelper::class.java)

    fun copySelectedTemplate(selectedTemplate: CommonTemplate?): Boolean {

        if (selectedTemplate == null) return false

        // Returns false without showing a dialog when the project has no guessable base directory.
        val projectPath = project.guessProjectDir()?.path
                ?: return false

        val screenDir = Paths.get(projectPath, "studio-templates", "screen")
        val copiedTemplateName = "${selectedTemplate.dirName}_copy"
        val targetDirName = Messages.showInputDialog(project, CubaResourceBundle.message("cuba.template.directoryName"),
                "Enter Directory Name ", null, copiedTemplateName,
            object : InputValidator {
                // A name is accepted only if nothing with that name exists yet in the screen
                // folder, so the dialog cannot close on an existing directory; cancelling returns
                // null and thus false.
                override fun checkInput(inputString: String): Boolean {
                    return !Files.exists(screenDir.resolve(inputString))
                }

                override fun canClose(inputString: String): Boolean {
                    return checkInput(inputString)
                }
            })
            ?: return false

        val sourceDirPath = Studio.getTemplatesPath().resolve("screen").resolve(selectedTemplate.dirName)
        val targetDirPath = screenDir.resolve(targetDirName)

        FileUtil.makeDirectories(targetDirPath.toString())
        // The XSD goes into the screen folder itself rather than into the new template directory.
        StudioUtils.copyFileFromZip(Studio.getTemplatesPath().resolve(TEMPLATE_XSD_PATH), screenDir.resolve(TEMPLATE_XSD_NAME))

        copyFilesRecursively(sourceDirPath, targetDirPath)
        copyReferencedTemplates(selectedTemplate, sourceDirPath, targetDirPath)
        return openCreatedTemplateAndExit(targetDirPath)
    }

    private fun copyReferencedTemplates(template: CommonTemplate, sourceDirectory: Path, targetDirectory: Path) {
        try {
            template.sourceFileItems.forEach { sourceItem: SourceFileItem ->
                val targetFilePath = sourceItem.resolveSourcePath(targetDirectory)
                // Files already produced by the directory copy are skipped; missing parent
                // directories are created first.
                if (!Files.exists(targetFilePath)) {
                    FileUtil.makeDirectories(targetFilePath.parent.toString())
                    StudioUtils.copyFileFromZip(sourceItem.resolveSourcePath(sourceDirectory), targetFilePath)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }


    private fun openCreatedTemplateAndExit(targetDir: Path): Boolean {
        // Returns true only when settings.xml exists after copying; the refresh lets the IDE see
        // the file that was just written.
        val fileCreatedPath: Path = targetDir.resolve("settings.xml")
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(fileCreatedPath.toString())

        return if (virtualFile != null) {
            fileEditorManager.openFile(virtualFile, true)
            true
        } else {
            false
        }
    }

    private fun copyFilesRecursively(dirPath: Path, targetDir: Path) {
        try {
            // Files.list returns only the direct entries, not the start directory itself.
            Files.list(dirPath).use { entries ->
                entries.forEach { copyPathFromZip(it, targetDir) }
            }
        } catch (e: IOException) {
            log.error("Unable to copy files", e)
        }
    }

    private fun copyPathFromZip(path: Path, targetDir: Path) {
        try {
            // A directory is recreated under the target and handed back to copyFilesRecursively,
            // so the two methods recurse into each other; plain files are copied directly.
            if (Files.isDirectory(path)) {
                val newDirectory = targetDir.resolve(path.fileName)
                FileUtil.makeDirectories(newDirectory.toString())
                copyFilesRecursively(path, newDirectory)
            } else {
                StudioUtils.copyFileFromZip(path, targetDir.resolve(path.fileName.toString()))
            }
        } catch (e: IOException) {
            log.error("Unable to copy files from zip", e)
        }
    }

    companion object {
        const val TEMPLATE_XSD_PATH = "screen/template-settings.xsd"
        const val TEMPLATE_XSD_NAME = "template-settings.xsd"
    }
}
