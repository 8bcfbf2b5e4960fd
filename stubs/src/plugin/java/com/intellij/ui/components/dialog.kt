// Stand-in for IntelliJ's com.intellij.ui.components.dialog (not in kotlin-compiler): a DialogWrapper with the given title that shows the code's panel.
package com.intellij.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent

fun dialog(title: String, panel: JComponent, project: Project? = null): DialogWrapper {
    return object : DialogWrapper(project) {
        init {
            setTitle(title)
            init()
        }

        override fun createCenterPanel(): JComponent = panel
    }
}
