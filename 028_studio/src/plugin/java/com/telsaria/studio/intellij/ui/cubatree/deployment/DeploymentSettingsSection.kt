/*
 * Base for a deployment tree node that, while enabled, lists a build-action node followed by nodes
 * for the XML files named in its subclass's config. One path sequence drives both the children and
 * the containment check. When the node is disabled it has no children and no file matches.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlFile
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.Icon

abstract class DeploymentSettingsSection<T>(
        project: Project,
        name: String,
        viewSettings: ViewSettings,
        weight: Int,
        actionId: String,
        icon: Icon
) : ActionNode(project, name, viewSettings, weight, actionId, icon) {

    protected val studioProject: StudioProject = StudioProject.getInstance(project)
    protected val searchHelper: SearchHelper = SearchHelper.getInstance(project)

    protected abstract val runBuildActionNode: ActionNode
    protected abstract val config: T

    override fun getChildren(): List<ProjectViewNode<*>> {
        // isEnabled is tested before config is read, so in this class the config getter is not
        // reached while the node is disabled.
        if (isEnabled) {
            return sequenceOf(runBuildActionNode)
                    .plus(getConfigFilePaths(config).mapNotNull { createConfigFileNode(it) })
                    .toList()
        } else {
            return emptyList()
        }
    }

    override fun containsImpl(file: VirtualFile): Boolean {
        if (isEnabled) {
            for (path in getConfigFilePaths(config)) {
                if (Paths.get(file.path).endsWith(path)) {
                    return true
                }
            }
        }

        return false
    }

    protected abstract val isEnabled: Boolean
    protected abstract fun getConfigFilePaths(config: T): Sequence<Path>

    private fun createConfigFileNode(path: Path): PsiFileNode? {
        // A path that the search does not resolve to an XML file yields null, and the mapNotNull
        // in getChildren drops it.
        val file = searchHelper.findFile(path, XmlFile::class.java, false) ?: return null
        return createPsiFileNode(file)
    }
}
