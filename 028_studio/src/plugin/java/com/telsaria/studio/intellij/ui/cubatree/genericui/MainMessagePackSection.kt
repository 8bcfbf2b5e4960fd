/*
 * Lists the message bundle files of the main message pack named by "cuba.mainMessagePack" in the
 * main web module. The property holds package names separated by whitespace. Each name is turned
 * into a slash path, resolved to a directory in the module scope, and searched for bundles by the
 * walker. containsImpl resolves no directories and matches path suffixes instead.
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

class MainMessagePackSection(
        project: Project,
        viewSettings: ViewSettings
) : CubaSection(project, CubaTreeBundle.message("GenericUi.msgPack.name"), viewSettings, 1, CubaIcons.Tree.MainMessagePack) {

    private val appPropertiesFacade = AppPropertiesFacade.getInstance(myProject)
    val searchHelper = SearchHelper.getInstance(myProject)
    val messagePackWalker = MessagePackWalker(myProject, true)
    private val cubaModuleManager = CubaModuleManager.getInstance(myProject)

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        // No main web module means there is nothing to show.
        val module = cubaModuleManager.getModuleMain(CubaModule.WEB)
                ?: return emptyList()

        val packProperty = appPropertiesFacade.getProperty(module, "cuba.mainMessagePack", false)
                ?: return emptyList()

        // For example, "a.b.web" becomes "a/b/web"; packages with no matching directory are
        // dropped by mapNotNull.
        val packages = packProperty
                .split("\\s".toRegex())
                .asSequence()
                .mapNotNull { searchHelper.findDirectory(it.replace('.', '/'), module.moduleScope) }
                .flatMap { messagePackWalker.findBundles(it).asSequence() }

        // The sequence is lazy, so no directory or bundle search runs until toList; each bundle is
        // shown through the node of its containing file.
        return packages.map {
            createPsiFileNode(it.containingFile)
        }.toList()
    }

    override fun containsImpl(file: VirtualFile): Boolean {
        val module = cubaModuleManager.getModuleMain(CubaModule.WEB)
                ?: return false

        val packProperty = appPropertiesFacade.getProperty(module, "cuba.mainMessagePack", false)
                ?: return false

        // Empty tokens, such as one from leading whitespace, are dropped because an empty path
        // would match every file through endsWith.
        return packProperty.split("\\s".toRegex())
                .filter { it.isNotEmpty() }
                .any {
                    val packagePath = it.replace('.', '/')
                    // A file matches if it is the package directory itself, or if it lies directly
                    // in that directory and has a valid bundle name.
                    file.path.endsWith(packagePath) || (file.parent?.path?.endsWith(packagePath) == true
                            && MessagePackWalker.validateMessageBundleName(file.name))
                }
    }

}
