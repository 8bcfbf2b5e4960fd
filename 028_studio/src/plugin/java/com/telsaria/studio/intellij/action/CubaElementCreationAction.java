/*
 * Base for actions that create new source elements in a Cuba project module. doActionPerformed
 * picks a target directory, passes it to the subclass's createElements, then selects the created
 * elements in the current IDE view. The directory comes from the view when there is one. Otherwise
 * it is the project root path inside the main module of the module mapped from the selected Cuba
 * tree section, or else from getCubaModule(). That same section-to-module mapping also drives the
 * module lookups for a selected node.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection;
import com.telsaria.studio.intellij.ui.cubatree.genericui.GenericUiSection;
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
import com.intellij.ide.IdeView;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.WriteActionAware;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CubaElementCreationAction extends CubaProjectAction implements WriteActionAware {


    public CubaElementCreationAction(String text) {
        super(text, CubaIcons.Cuba);
    }

    public CubaElementCreationAction(String text, Icon icon) {
        super(text, icon);
    }

    /**
     * Steps run in the order directory, elements, selection. afterCreation accepts a null result,
     * so a subclass may return null when nothing was created.
     */
    protected void doActionPerformed(@NotNull final AnActionEvent e, @NotNull final Project project) {
        afterCreation(e, createElements(project, e, getDir(project, e)));
    }

    @Override
    public boolean startInTransaction() {
        return true;
    }

    @NotNull
    protected PsiDirectory getDir(@NotNull Project project, @NotNull AnActionEvent e) {
        // The view's directory takes priority, and the view may ask the user to choose one. If
        // there is no view, or it yields no directory, the fallback search runs instead, and that
        // search throws rather than return null.
        IdeView view = e.getData(LangDataKeys.IDE_VIEW);
        PsiDirectory dir = null;

        if (view != null) {
            dir = view.getOrChooseDirectory();
        }
        if (dir == null) {
            dir = foundPackageForCreation(project, e);
        }

        return dir;
    }

    @Nullable
    protected abstract PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory defaultDir);

    @NotNull
    protected PsiDirectory foundPackageForCreation(@NotNull Project project, AnActionEvent e) {
        StudioProject studioProject = StudioProject.getInstance(project);
        SearchHelper helper = SearchHelper.getInstance(project);
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        // The first mapped Cuba section in the selected hierarchy decides the module. For example,
        // a node under MiddlewareSection gives CORE. With no mapped section selected, the
        // subclass's getCubaModule() is used.
        CubaModule defaultModule = getDefaultModuleForSelectedSection(e);
        defaultModule = defaultModule != null ? defaultModule : getCubaModule();
        // requireNonNull throws NullPointerException if the module manager has no main module for
        // the chosen Cuba module.
        Module module = Objects.requireNonNull(moduleManager.getModuleMain(defaultModule));
        PsiDirectory directory = helper.findDirectory(studioProject.getRootPath(), module.getModuleScope());
        // A missing directory is reported through an ExceptionEvent posted to the project.
        // requireNonNull below still throws afterwards, so the caller never receives null.
        if (directory == null) {
            String message = String.format("Cannot find directory by path: %s in %s module", studioProject.getRootPath(), module.getName());
            new ExceptionEvent(this, new IllegalArgumentException(), message).post(project);
        }
        return Objects.requireNonNull(directory);
    }

    @Nullable
    private CubaModule getDefaultModuleForSelectedSection(@NotNull AnActionEvent e) {
        // Maps each node of the selected hierarchy to a module and keeps the first non-null
        // result. The result is null when no node maps to a module.
        return CubaActionUtil.getSelectedTreeNodesHierarchyStream(e)
                .map(this::getModuleForNode)
                .nonNull()
                .findFirst()
                .orElse(null);
    }

    protected void afterCreation(@NotNull AnActionEvent e, @Nullable PsiElement[] elements) {
        if (elements == null) {
            return;
        }
        IdeView view = e.getData(LangDataKeys.IDE_VIEW);
        if (view != null) {
            StreamEx.of(elements)
                    .nonNull()
                    .forEachOrdered(view::selectElement);
        }
    }

    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // One flag drives both enabled and visible, so a disabled creation action is also hidden.
        return e.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // From the main menu, the decision follows the active tree: the Cuba tree check when that
        // tree is active, the project tree check otherwise.
        if (CubaActionUtil.isCubaTreeActive(e))
            return isEnabledInCubaTree(e, project);
        else
            return isEnabledInProjectTree(e, project);
    }


    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, getCubaModule());
    }

    protected abstract CubaModule getCubaModule();

    @Nullable
    protected CubaModule getCubaModule(@NotNull AnActionEvent e) {
        // Only the first node of the selected hierarchy is examined. A Cuba section resolves by
        // walking up its parents, and a PSI node resolves to the module holding its file. Any
        // other node, or a node with no file or no project, gives null.
        AbstractTreeNode node = CubaActionUtil.getSelectedTreeNodesHierarchyStream(e).findFirst().orElse(null);
        if (node instanceof CubaSection) {
            return getCubaModuleRecursive(node);
        } else if (node instanceof BasePsiNode) {
            VirtualFile virtualFile = ((BasePsiNode) node).getVirtualFile();
            if (virtualFile != null && e.getProject() != null) {
                return CubaModule.fromModule(ModuleUtil.findModuleForFile(virtualFile, e.getProject()));
            }
        }
        return null;
    }

    private CubaModule getCubaModuleRecursive(AbstractTreeNode node) {
        // Climbs one parent per call until a node maps to a module, and returns null once the root
        // has been passed without a match.
        CubaModule accept = getModuleForNode(node);
        if (accept == null) {
            AbstractTreeNode parent = node.getParent();
            if (parent != null) {
                return getCubaModuleRecursive(parent);
            } else {
                return null;
            }
        } else {
            return accept;
        }
    }

    private CubaModule getModuleForNode(@NotNull AbstractTreeNode node) {
        if (node instanceof MiddlewareSection) {
            return CubaModule.CORE;
        } else if (node instanceof DataModelSection) {
            return CubaModule.GLOBAL;
        } else if (node instanceof GenericUiSection) {
            return CubaModule.WEB;
        } else if (node instanceof ModuleSettingsSection) {
            return ((ModuleSettingsSection) node).getCubaModule();
        }
        return null;
    }
}
