/*
 * Lists the message packs named by the web module's "cuba.mainMessagePack" property, a
 * whitespace-separated list of package names. getChildren passes each entry through
 * messagePackNodeMapper, messagePackFileExpander and messagePackNodeWrapper in that order, each
 * built with this section, and drops entries the mapper turns into null. searchHelper and
 * messagePackWalker are internal rather than private, so module code given this section can reach
 * them. Without a main web module or the property, the section has no children and contains
 * nothing.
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
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class MainMessagePackSection(project: Project, viewSettings: ViewSettings) :
        CubaSection(project,
                CubaTreeBundle.message("GenericUi.msgPack.name"),
                viewSettings,
                1,
                CubaIcons.Tree.MainMessagePack) {

    private val appPropertiesFacade: AppPropertiesFacade = AppPropertiesFacade.getInstance(myProject)

    internal val searchHelper: SearchHelper = SearchHelper.getInstance(myProject)

    internal val messagePackWalker = MessagePackWalker(myProject, true)

    private val cubaModuleManager: CubaModuleManager = CubaModuleManager.getInstance(myProject)

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        val module = cubaModuleManager.getModuleMain(CubaModule.WEB) ?: return emptyList()
        return appPropertiesFacade.getProperty(module, "cuba.mainMessagePack", false)?.
                split("\\s".toRegex())?.
                asSequence()?.
                mapNotNull(messagePackNodeMapper(this, module))?.
                flatMap(messagePackFileExpander(this))?.
                map(messagePackNodeWrapper(this))?.
                toList() ?: emptyList()
    }

    override fun containsImpl(file: VirtualFile): Boolean {
        val module = cubaModuleManager.getModuleMain(CubaModule.WEB) ?: return false
        val messagePackList = appPropertiesFacade.getProperty(module, "cuba.mainMessagePack", false) ?:
                return false
        val path = file.path
        // "com.example.web" becomes "com/example/web". This is a plain string suffix test on the
        // file path or on the path of a bundle file's folder, not a comparison by path elements.
        return messagePackList.split("\\s".toRegex()).filter { it.isNotEmpty() }.any {
            val packagePath = it.replace('.', '/')
            // For entry "com.example.web", the first branch matches the package folder itself. The
            // second matches a file whose parent path ends in "com/example/web" only when
            // validateMessageBundleName accepts the file's name.
            path.endsWith(packagePath) || (file.parent?.path?.endsWith(packagePath) == true
                    && MessagePackWalker.validateMessageBundleName(file.name))
        }
    }
}
