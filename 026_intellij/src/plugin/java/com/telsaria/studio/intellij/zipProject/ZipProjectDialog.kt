/*
 * Collects a target folder and an archive name for zipping the project, then starts a Gradle task
 * that builds the archive. The fields are created before DialogWrapper's init(), which builds the
 * panel from them. doValidate keeps OK disabled until both text fields are non-blank. On OK the
 * dialog closes first and then launches the task with a callback. If the task succeeds and the
 * checkbox is ticked, the callback reveals the finished file on the UI thread.
 */
package com.telsaria.studio.intellij.zipProject

import com.telsaria.studio.backend.pm.ProjectControl
import com.telsaria.studio.intellij.ui.se.extensions.addComponent
import com.telsaria.studio.intellij.ui.se.extensions.addConditional
import com.telsaria.studio.intellij.ui.se.extensions.addLabeledPair
import com.telsaria.studio.intellij.ui.se.extensions.buildPanel
import com.telsaria.studio.intellij.ui.se.extensions.disabledLabel
import com.telsaria.studio.intellij.ui.se.extensions.scaledPx
import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.externalSystem.task.TaskCallback
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.UIUtil
import java.nio.file.Paths
import javax.swing.JComponent
import javax.swing.JPanel

class ZipProjectDialog(val project: Project): DialogWrapper(project) {

    /**
     * Defaults to the project base path. It stays empty when the project has no base path, and
     * validation then rejects it.
     */
    val directory: TextFieldWithBrowseButton
    val fileName: JBTextField
    val revealFileOnComplete: JBCheckBox

    init {
        directory = createDirectoryChooser()
        // The suggested name is the project name plus .zip, so a project named demo gives
        // demo.zip.
        fileName = JBTextField(project.name + ".zip")
        revealFileOnComplete = JBCheckBox("Show created archive in ${RevealFileAction.getFileManagerName()}").apply {
            isSelected = true
        }
        // This call must follow the field assignments, because init() builds the center panel that
        // places these components.
        init()
        title = "Zip Project"
    }

    override fun createCenterPanel(): JComponent? {
        return buildPanel {
            addConditional {
                disabledLabel("The project files will be copied into the zip archive. " +
                        "The archive will not contain IDE project files, build results and Tomcat server. " +
                        "But HSQL database is included to the archive if present in the build directory.")
            }
            addConditional {
                TitledSeparator("Save archive into")
            }
            addLabeledPair("Directory:", directory, {
                gapLeft(scaledPx(10))
            }, {
                growX().minWidth(scaledPx(430))
            })
            addLabeledPair("Filename:", fileName, {
                gapLeft(scaledPx(10))
            }, {
                growX()
            })
            addComponent(revealFileOnComplete)
        }
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return fileName
    }

    private fun createDirectoryChooser(): TextFieldWithBrowseButton {
        return TextFieldWithBrowseButton().also {
            // The second flag turns on folders and every other flag is false, so only a single
            // directory can be picked.
            val fileChooserDescriptor = FileChooserDescriptor(false, true,
                    false, false, false, false)
            it.addBrowseFolderListener(null,
                    "Select folder to store created archive file",
                    project, fileChooserDescriptor)
            project.basePath?.let { basePath ->
                it.text = basePath
            }
        }
    }

    /**
     * A non-null result blocks OK and marks the offending field. Only blankness is checked, not
     * whether the folder exists.
     */
    override fun doValidate(): ValidationInfo? {
        return if (fileName.text.isNullOrBlank()) {
            ValidationInfo("Filename should not be empty", fileName)
        } else if (directory.text.isBlank()) {
            ValidationInfo("Directory should not be empty", directory)
        } else {
            null
        }
    }

    override fun doOKAction() {
        // Closes the dialog before the task starts, but the fields are still read afterwards for
        // the task arguments and the reveal path.
        super.doOKAction()
        val projectControl = ProjectControl.getInstance(project)
        val callback = object : TaskCallback {
            override fun onSuccess() {
                if (revealFileOnComplete.isSelected) {
                    // Runs the reveal on the UI thread whether or not the callback is already on
                    // it.
                    UIUtil.invokeLaterIfNeeded {
                        try {
                            // Rebuilds the archive path from the two fields, so /work/demo and
                            // demo.zip give /work/demo/demo.zip.
                            RevealFileAction.openFile(Paths.get(directory.text, fileName.text).toFile())
                        } catch (e: Throwable) {
                            Messages.showErrorDialog(project, e.localizedMessage, "Can't Reveal Created File")
                        }
                    }
                }
            }

            override fun onFailure() {
            }
        }
        // The task name and both options go into one command-line string built from the raw field
        // texts.
        projectControl.runGradleTask(callback, "zipProject --zipFileName ${fileName.text} --zipDir ${directory.text}")
    }
}
