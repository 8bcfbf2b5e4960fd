/*
 * Shows the web module's main message pack as a project-tree section. Each getChildren call reads
 * the cuba.mainMessagePack property, resolves each listed package to a directory in the web
 * module, and lists every message bundle the walker finds there as a file node.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.message.MessagePackWalker;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Collections;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class MainMessagePackSection extends CubaSection {
    protected MainMessagePackSection(Project project, ViewSettings settings) {
        super(project, CubaTreeBundle.message("GenericUi.msgPack.name"), settings, 1);
        getTemplatePresentation().setIcon(CubaIcons.Tree.MainMessagePack);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        AppPropertiesFacade propertiesFacade = AppPropertiesFacade.getInstance(myProject);
        SearchHelper searchHelper = SearchHelper.getInstance(myProject);
        MessagePackWalker walker = new MessagePackWalker(myProject, true);
        Module module = CubaModuleManager.getInstance(myProject).getModuleMain(CubaModule.WEB);
        String mainMsgPack = propertiesFacade.getProperty(module, "cuba.mainMessagePack", false);

        // No web module or no property value leaves nothing to show, so the section is empty.
        if (module == null || mainMsgPack == null) {
            return Collections.emptyList();
        }

        // The property is split on whitespace, and each package has its dots turned into slashes,
        // so "com.demo.web" becomes "com/demo/web", searched only within the module's scope.
        // Packages with no matching directory are dropped, and the bundles from all remaining
        // directories are flattened into one list.
        return StreamEx.of(mainMsgPack.split("\\s"))
                .map(pack -> searchHelper.findDirectory(pack.replaceAll("[.]", "/"), module.getModuleScope()))
                .nonNull()
                .flatCollection(walker::findBundles)
                .map(pack -> createPsiFileNode(pack.getContainingFile()))
                .toList();

    }
}
