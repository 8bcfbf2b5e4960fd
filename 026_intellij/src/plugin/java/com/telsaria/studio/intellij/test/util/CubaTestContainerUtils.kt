/*
 * Derives default naming for a generated test container from the project's Studio model, and asks
 * the user in a modal dialog whether to generate one.
 */
package com.telsaria.studio.intellij.test.util

import com.telsaria.studio.backend.model.StudioProject
import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/**
 * The namespace with its first letter upper-cased, so a namespace "demo" gives the prefix "Demo".
 */
val Project.defaultTestContainerPrefix
    get() = StudioProject.getInstance(this).namespace.capitalize()

val Project.defaultTestContainerPackage
    get() = StudioProject.getInstance(this).rootPackage

internal fun showCreateTestContainerMessage(project: Project): Boolean {
    // Returns true only when the user presses the generate button; cancelling yields false.
    return Messages.showOkCancelDialog(
            project,
            "This CUBA module does not contain any appropriate test containers.\n\n" +
                    "Do you want the Studio to generate a test container?",
            "Test Container Required",
            "Generate and Continue",
            CommonBundle.getCancelButtonText(),
            Messages.getQuestionIcon()
    ) == Messages.OK
}
