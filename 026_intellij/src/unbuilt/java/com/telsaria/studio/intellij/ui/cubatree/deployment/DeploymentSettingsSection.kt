/*
 * Provides the shared behaviour for a deployment tree node whose children are a build action node
 * followed by nodes for the XML config files named in its settings object. Subclasses supply the
 * enabled flag, the settings object, the build node and the mapping from settings to paths.
 * getChildrenImpl and contains both read that mapping, so the files shown and the files claimed
 * come from the same paths. When the section is disabled, it shows no children and claims no
 * files.
 */
package com.telsaria.studio.intellij.ui.cubatree.deployment

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.intellij.ui.cubatree.ActionNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlFile
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.Icon

abstract class DeploymentSettingsSection<T: Any>(
    project: Project,
    name: String,
    viewSettings: ViewSettings,
    weight: Int,
    actionId: String,
    icon: Icon
) : ActionNode(project, name, viewSettings, weight, actionId, icon) {
    
    protected val studioProject: StudioProject = StudioProject.getInstance(project)
    protected val searchHelper: SearchHelper = SearchHelper.getInstance(project)

    protected abstract val isEnabled: Boolean
    protected abstract val config: T
    protected abstract val runBuildActionNode: ActionNode
    protected abstract fun getConfigFilePaths(config: T): Sequence<Path>

    /**
     * The build node always comes first, then file nodes in the order the paths are yielded. A
     * path that searchHelper cannot resolve to an XmlFile is dropped, so three configured paths
     * with one missing file give three children: the build node and two file nodes.
     */
    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        return if (isEnabled)
            getConfigFilePaths(config)
                .mapNotNull(::createConfigFileNode)
                .toList()
                .let { listOf(runBuildActionNode) + it }
        else
            emptyList()
    }

    override fun contains(file: VirtualFile): Boolean {
        val path = Paths.get(file.path)
        if (isEnabled)
            for (lc in getConfigFilePaths(config)) {
                // Path.endsWith compares whole name elements, so a config path a/web.xml matches
                // /p/a/web.xml but not /p/xa/web.xml.
                if (path.endsWith(lc)) {
                    return true
                }
            }
        return false
    }

    private fun createConfigFileNode(path: Path): PsiFileNode? {
        val file = searchHelper.findFile(path, XmlFile::class.java, false)
                ?: return null
        return createPsiFileNode(file)
    }
}
