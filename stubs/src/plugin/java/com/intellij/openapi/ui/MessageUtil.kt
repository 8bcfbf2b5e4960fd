// Stand-in for IntelliJ's com.intellij.openapi.ui.MessageUtil (not in kotlin-compiler): an OK / Cancel
// question through Messages, with the named arguments the callers pass.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

object MessageUtil {
    @JvmStatic
    fun showOkCancelDialog(title: String, message: String, okText: String, cancelText: String = "Cancel",
                           icon: Icon? = null, project: Project? = null): Int =
            Messages.showOkCancelDialog(project, message, title, okText, cancelText, icon)
}
