// Stand-in for IntelliJ's com.intellij.openapi.ui.showYesNoDialog (not in kotlin-compiler): a Yes / No
// question through Messages; true for Yes.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

fun showYesNoDialog(title: String, message: String, project: Project?, yesText: String = "Yes",
                    noText: String = "No", icon: Icon? = null): Boolean =
        Messages.showYesNoDialog(project, message, title, yesText, noText, icon) == Messages.YES
