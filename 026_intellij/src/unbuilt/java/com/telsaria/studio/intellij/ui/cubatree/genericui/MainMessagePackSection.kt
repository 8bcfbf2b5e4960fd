/*
 * Lists the bundle files of the main message pack in a tree section with weight 1. It reads the
 * "cuba.mainMessagePack" application property of the main WEB module and splits it on spaces into
 * package names. Each name is resolved to a directory in that module's scope, and every bundle the
 * walker finds there is shown as a file node.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.message.MessagePackWalker
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class MainMessagePackSection(project: Project, viewSettings: ViewSettings)
    : CubaSection(project, CubaTreeBundle.message("GenericUi.msgPack.name"),
        viewSettings, 1, CubaIcons.Tree.MainMessagePack) {

    private val appPropertiesFacade: AppPropertiesFacade
            = AppPropertiesFacade.getInstance(this.myProject)
    private val searchHelper: SearchHelper
            = SearchHelper.getInstance(this.myProject)
    private val messagePackWalker: MessagePackWalker
            = MessagePackWalker(this.myProject, true)
    private val cubaModuleManager: CubaModuleManager
            = CubaModuleManager.getInstance(myProject)


    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        val moduleMain: Module? = cubaModuleManager.getModuleMain(CubaModule.WEB)
        // A missing main WEB module or a missing property gives an empty section, not an error.
        if (moduleMain == null) return emptyList()

        val packProperty = appPropertiesFacade.getProperty(moduleMain, "cuba.mainMessagePack", false)
        if (packProperty == null) return emptyList()

        // For example, "com.a.web com.b.web" is looked up as directories com/a/web and com/b/web,
        // and names with no matching directory are dropped by mapNotNull.
        return packProperty
                .splitToSequence(' ')
                .mapNotNull { fqn -> searchHelper.findDirectory(fqn.replace('.', '/'), moduleMain.moduleScope) }
                .flatMap { messagePackWalker.findBundles(it).asSequence() }
                .map { createPsiFileNode(it.containingFile) }
                .toList()
    }
}
