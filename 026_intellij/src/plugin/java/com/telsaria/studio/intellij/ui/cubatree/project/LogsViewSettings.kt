/*
 * Wraps the tree's view settings for the Logs section and changes one answer: excluded files are
 * reported as shown.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.intellij.ui.cubatree.CubaViewSettings
import com.intellij.ide.projectView.ProjectViewSettings
import com.intellij.ide.projectView.ViewSettings

class LogsViewSettings(viewSettings: ViewSettings) :
    CubaViewSettings(viewSettings), ProjectViewSettings {

    override fun isShowExcludedFiles() = true
}
