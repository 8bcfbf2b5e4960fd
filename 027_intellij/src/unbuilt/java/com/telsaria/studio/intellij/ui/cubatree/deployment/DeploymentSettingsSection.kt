/*
 * Gives deployment subsections a shared shape: a subclass supplies a config of type T, an enabled
 * flag, a build action node and the config file paths taken from that config. When enabled, the
 * children are the build action node followed by a file node for each path that resolves to an XML
 * file, and membership is a path-suffix check against the same paths. When disabled, the section
 * has no children and contains no file.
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

abstract class DeploymentSettingsSection<T>(project: Project, name: String,
                                            viewSettings: ViewSettings, weight: Int, actionId: String,
                                            icon: Icon) : ActionNode(project, name, viewSettings, weight, actionId, icon) {

    protected val studioProject: StudioProject = StudioProject.getInstance(project)

    protected val searchHelper: SearchHelper = SearchHelper.getInstance(project)

    protected abstract val config: T

    protected abstract val isEnabled: Boolean

    protected abstract val runBuildActionNode: ActionNode

    protected abstract fun getConfigFilePaths(config: T): Sequence<Path>

    override fun getChildren(): List<ProjectViewNode<*>> {
        return if (isEnabled) {
            (sequenceOf(runBuildActionNode) + getConfigFilePaths(config).mapNotNull { createConfigFileNode(it) })
                    .toList()
        } else {
            emptyList()
        }
    }

    override fun containsImpl(file: VirtualFile): Boolean {
        if (isEnabled) {
            getConfigFilePaths(config).forEach { path ->
                if (Paths.get(file.path).endsWith(path)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Yields null when the search helper finds no XmlFile at the path, which getChildren relies on
     * to skip that path.
     */
    private fun createConfigFileNode(path: Path): PsiFileNode? = searchHelper.findFile(path, XmlFile::class.java, false)?.
            let { createPsiFileNode(it) }

}
