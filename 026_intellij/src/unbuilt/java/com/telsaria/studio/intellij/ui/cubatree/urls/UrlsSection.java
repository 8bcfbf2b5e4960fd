/*
 * Builds the tree section that lists application URLs. It adds one URL node for each of four
 * modules, but only when that module has a root in the project. Nodes are built anew on each
 * children request, and their weights follow insertion order.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class UrlsSection extends CubaSection {

    private final CubaModuleManager moduleManager;

    public UrlsSection(Project project, ViewSettings settings, int weight) {
        super(project, CubaTreeBundle.message("Urls.name"), settings, weight, CubaIcons.Tree.Application);
        moduleManager = CubaModuleManager.getInstance(project);
    }

    @NotNull
    @Override
    protected Collection<AbstractTreeNode<?>> getChildrenImpl() {
        // The capacity of 4 matches the number of modules that can appear.
        Collection<AbstractTreeNode<?>> nodes = new ArrayList<>(4);
        if (moduleExists(CubaModule.WEB)) {
            // Each weight is the current list size, so the nodes that exist get consecutive
            // weights 0, 1, …. For example, with no web module, portal gets 0 and desktop gets 1
            // if the front module is absent too.
            nodes.add(new WebUrl(myProject, getSettings(), nodes.size()));
        }
        if (moduleExists(CubaModule.PORTAL)) {
            nodes.add(new PortalUrl(myProject, getSettings(), nodes.size()));
        }
        if (moduleExists(CubaModule.FRONT)) {
            nodes.add(new PolymerUrl(myProject, getSettings(), nodes.size()));
        }
        if (moduleExists(CubaModule.DESKTOP)) {
            nodes.add(new DesktopUrl(myProject, getSettings(), nodes.size()));
        }
        return nodes;
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
        // Returning false means no file in the project is treated as lying under this section.
        return false;
    }

    private boolean moduleExists(CubaModule module) {
        // A module counts as present exactly when the module manager returns a root for it.
        return moduleManager.getModuleRoot(module) != null;
    }
}
