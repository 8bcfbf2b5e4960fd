/*
 * Tree section that lists one URL node for each application module in the project, in a fixed
 * order: web, portal, front, desktop. A module counts as present when the module manager resolves
 * a root for it. Each node's index is the list size at the moment it is added, so indices stay
 * consecutive. For example, with only web and front present, web gets 0 and front gets 1. The
 * children are rebuilt on every getChildren call.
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
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UrlsSection extends CubaSection {

    private CubaModuleManager moduleManager;

    public UrlsSection(Project myProject, ViewSettings settings, int urlIndex) {
        super(myProject, CubaTreeBundle.message("Urls.name"), settings, urlIndex, CubaIcons.Tree.Application);
        moduleManager = CubaModuleManager.getInstance(myProject);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // Capacity 4 matches the four module kinds checked below.
        List<AbstractTreeNode> urls = new ArrayList<>(4);
        if (moduleExists(CubaModule.WEB)) {
            urls.add(new WebUrl(myProject, getSettings(), urls.size()));
        }
        if (moduleExists(CubaModule.PORTAL)) {
            urls.add(new PortalUrl(myProject, getSettings(), urls.size()));
        }
        if (moduleExists(CubaModule.FRONT)) {
            urls.add(new PolymerUrl(myProject, getSettings(), urls.size()));
        }
        if (moduleExists(CubaModule.DESKTOP)) {
            urls.add(new DesktopUrl(myProject, getSettings(), urls.size()));
        }

        return urls;
    }

    @Override
    public boolean containsImpl(@NotNull VirtualFile file) {
        return false;
    }

    private boolean moduleExists(CubaModule module) {
        return moduleManager.getModuleRoot(module) != null;
    }

}
