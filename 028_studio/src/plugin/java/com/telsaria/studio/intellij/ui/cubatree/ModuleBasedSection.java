/*
 * Base for tree sections whose content comes from the source roots of a given set of CUBA modules.
 * getChildren maps each CUBA module to its main, test or root IDE module as moduleType selects,
 * drops ones that do not resolve, and takes their content root directories. It wraps each root in
 * a directory node and returns that node's children, so the root folders themselves never appear.
 * The directory nodes use filterElement as their filter, applying the subclass's file filter to
 * files and hiding directories that lack a matching descendant.
 */
package com.telsaria.studio.intellij.ui.cubatree;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.AbstractPsiBasedNode;
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;

import java.util.Collection;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModuleBasedSection extends CubaSection {
    private CubaModuleManager moduleManager;
    private PsiFileSystemItemFilter fileFilter;
    protected CubaModule[] modules;
    /**
     * Defaults to the main module; only the constructor that takes a ModuleType changes it.
     */
    private ModuleType moduleType = ModuleType.MAIN;

    public ModuleBasedSection(final Project project, String name, final ViewSettings viewSettings,
                              int weight, @Nullable PsiFileSystemItemFilter fileFilter, CubaModule... modules) {
        this(project, name, viewSettings, weight, fileFilter, null, modules);
    }

    public ModuleBasedSection(final Project project, String name, final ViewSettings viewSettings,
                              int weight, @Nullable PsiFileSystemItemFilter fileFilter,
                              @Nullable Icon icon, CubaModule... modules) {
        super(project, name, viewSettings, weight, icon);
        this.moduleManager = CubaModuleManager.getInstance(project);
        this.fileFilter = fileFilter;
        this.modules = modules;
    }

    public ModuleBasedSection(final Project project, String name, final ViewSettings viewSettings,
                              int weight, @Nullable PsiFileSystemItemFilter fileFilter,
                              @Nullable Icon icon, CubaModule[] modules, ModuleType moduleType) {
        this(project, name, viewSettings, weight, fileFilter, icon, modules);
        // Set after delegating, because the chained constructor leaves moduleType at its default.
        this.moduleType = moduleType;
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        return StreamEx.of(modules)
                .map(this::getModule).nonNull()
                .flatArray(moduleManager::getContentRootDirs)
                .map(this::createPsiDirectoryNode)
                .toFlatList(AbstractPsiBasedNode::getChildren);
    }

    @Nullable
    @Override
    protected PsiFileSystemItemFilter getFilter() {
        // Passed to each directory node created by createPsiDirectoryNode, so nested directories
        // are filtered the same way.
        return this::filterElement;
    }

    // The part of the CUBA module this section shows: its main, test or root IDE module
    @Nullable
    private Module getModule(CubaModule cubaModule) {
        switch (moduleType) {
            case TEST:
                return moduleManager.getModuleTest(cubaModule);
            case ROOT:
                return moduleManager.getModuleRoot(cubaModule);
            default:
                return moduleManager.getModuleMain(cubaModule);
        }
    }

    public CubaModule[] getModules() {
        return modules;
    }

    // A directory is shown only if it contains at least one item that passes the filter
    private boolean filterElement(PsiFileSystemItem item) {
        // For example, a directory whose only subdirectory holds files the filter rejects is
        // hidden, and an empty directory shows only when showEmptyPackages returns true.
        return (item instanceof PsiDirectory)
                ? showEmptyPackages() && item.getChildren().length == 0
                        || StreamEx.of(item.getChildren()).select(PsiFileSystemItem.class).anyMatch(this::filterElement)
                : filterFile(item);
    }

    // Whether a directory with nothing in it is shown; the sections hide them
    protected boolean showEmptyPackages() {
        return false;
    }

    private boolean filterFile(PsiFileSystemItem psiFile) {
        // With no filter every file is shown.
        return fileFilter == null || fileFilter.shouldShow(psiFile);
    }
}
