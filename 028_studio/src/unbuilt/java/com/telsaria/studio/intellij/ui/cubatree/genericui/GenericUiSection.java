/*
 * Forms the top Generic UI node of the project tree and rebuilds its children on each getChildren
 * call. It looks for the web module's menu configuration file, then lists, in fixed order, the web
 * menu node and the main message pack, screens and themes sections, all sharing this node's
 * project and view settings. The menu node appears only when exactly one menu file is found.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "Generic UI" project view section
 */
public class GenericUiSection extends CubaSection {
    public GenericUiSection(Project project, ViewSettings settings, int index) {
        super(project, CubaTreeBundle.message("GenericUi.name"), settings, index, CubaIcons.Tree.GenericUi);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // nonNull can only drop the web menu entry, since the other three are always constructed;
        // without a usable menu file the list has three children.
        return StreamEx.<ProjectViewNode>of(
                createWebMenuNode(),
                new MainMessagePackSection(myProject, getSettings()),
                new ScreensSection(myProject, getSettings()),
                new ThemesSection(myProject, getSettings())
        )
                .nonNull()
                .toList();
    }

    @Nullable
    private WebMenuNode createWebMenuNode() {
        Module module = CubaModuleManager.getInstance(myProject).getModuleRoot(CubaModule.WEB);

        List<PsiFile> menuFiles = SearchHelper.getInstance(myProject).findXmlConfigFiles(module, "cuba.menuConfig", false);
        // Exactly one match is required: two or more files log "Found multiple web menus", none
        // logs "Web menu not found", and both cases return null.
        if (menuFiles.size() == 1) {
            return new WebMenuNode(myProject, menuFiles.get(0), getSettings());
        } else if (menuFiles.size() > 1) {
            CubaNotificationsManager.showLogOnlyNotification("Found multiple web menus");
        } else {
            CubaNotificationsManager.showLogOnlyNotification("Web menu not found");
        }
        return null;
    }
}
