/*
 * Base for actions that create elements in a directory. Running the action resolves a target
 * directory, lets the subclass create the elements there, then selects the new elements in the IDE
 * view. The directory comes from the IDE view if it yields one. Otherwise it is located or created
 * under the project root path inside the main module chosen from the selected tree section,
 * falling back to the subclass's getCubaModule(). Enablement toggles visibility too, and main-menu
 * enablement delegates to the Cuba-tree or project-tree check depending on which tree is active.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons.Menu;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection;
import com.telsaria.studio.intellij.ui.cubatree.genericui.GenericUiSection;
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.intellij.ide.IdeView;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.util.DirectoryUtil;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.WriteActionAware;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;

import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CubaElementCreationAction extends CubaProjectAction implements ProjectSyncRequired, WriteActionAware {

    public CubaElementCreationAction(String text) {
        super(text, Menu.Cuba);
    }

    public CubaElementCreationAction(String text, Icon icon) {
        super(text, icon);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent actionEvent, @NotNull Project project) {
        // The directory is resolved before createElements runs; a null result from createElements
        // is tolerated by afterCreation.
        afterCreation(actionEvent, createElements(project, actionEvent, getDir(project, actionEvent)));
    }

    @NotNull
    protected PsiDirectory getDir(@NotNull Project project, @NotNull AnActionEvent event) {
        IdeView view = event.getData(LangDataKeys.IDE_VIEW);
        PsiDirectory directory = null;
        if (view != null) {
            directory = view.getOrChooseDirectory();
        }
        if (directory == null) {
            directory = foundPackageForCreation(project, event);
        }
        return directory;
    }

    @NotNull
    protected PsiDirectory foundPackageForCreation(@NotNull Project project, @NotNull AnActionEvent actionEvent) {
        StudioProject cubaProject = StudioProject.getInstance(project);
        String rootPath = cubaProject.getRootPath();
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);

        // A section selected in the tree overrides the subclass's default module.
        CubaModule cubaModule = getDefaultModuleForSelectedSection(actionEvent);
        if (cubaModule == null) {
            cubaModule = getCubaModule();
        }

        Module module = moduleManager.getModuleMain(cubaModule);
        // Fails with a NullPointerException when the chosen module has no main module.
        Objects.requireNonNull(module);

        PsiDirectory toStore = searchHelper.findDirectory(rootPath, module.getModuleScope());

        if (toStore == null) {
            // Only the first content root is used; a module with none throws
            // IllegalStateException.
            String rootFolder = StreamEx.of(ModuleRootManager.getInstance(module).getContentRoots())
                    .findFirst()
                    .map(VirtualFile::getPath)
                    .orElseThrow(() -> new IllegalStateException("Failed to found root of '" + module.getName() + "' module"));

            rootFolder = ExternalSystemApiUtil.normalizePath(rootFolder + rootPath);

            toStore = DirectoryUtil.mkdirs(PsiManager.getInstance(project), Objects.requireNonNull(rootFolder));
        }

        // mkdirs can still yield null, which surfaces here as a NullPointerException naming the
        // path and module.
        return Objects.requireNonNull(toStore, () -> String.format("Cannot create directory '%s' in '%s' module", rootPath, module.getName()));
    }

    protected void afterCreation(@NotNull AnActionEvent actionEvent, @Nullable PsiElement[] elements) {
        if (elements != null) {
            IdeView view = actionEvent.getData(LangDataKeys.IDE_VIEW);
            if (view != null) {
                // Null entries are skipped and order is kept; nothing is selected when no IDE view
                // is available.
                StreamEx.of(elements).nonNull().forEachOrdered(view::selectElement);
            }
        }
    }

    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent event, @NotNull ActionPlace actionPlace) {
        // The same boolean drives both enabled and visible, so a disabled creation action is never
        // shown greyed out.
        return event.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent actionEvent, @NotNull Project project) {
        return CubaActionUtil.isCubaTreeActive(actionEvent) ? isEnabledInCubaTree(actionEvent, project) : isEnabledInProjectTree(actionEvent, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent actionEvent, @NotNull Project project) {
        // Enabled only when the selected file lies in the module this action targets.
        return CubaActionUtil.isSelectedFileFromOneOfModules(actionEvent, project, getCubaModule());
    }

    @Nullable
    protected CubaModule getCubaModule(@NotNull AnActionEvent event) {
        // Only the first node of the hierarchy stream is inspected. A Cuba section climbs its
        // parents to a known section, and a PSI node maps its file to the module containing it.
        // Any other node gives null.
        AbstractTreeNode<?> node = CubaActionUtil.getSelectedTreeNodesHierarchyStream(event)
                .findFirst()
                .orElse(null);
        if (node instanceof CubaSection) {
            return getCubaModuleRecursive(node);
        } else if (node instanceof BasePsiNode) {
            VirtualFile vf = ((BasePsiNode) node).getVirtualFile();
            if (vf != null && event.getProject() != null) {
                return CubaModule.fromModule(ModuleUtil.findModuleForFile(vf, event.getProject()));
            }
        }
        return null;
    }

    private CubaModule getCubaModuleRecursive(AbstractTreeNode<?> node) {
        // Stops at the first node that maps to a module, and returns null after reaching a node
        // with no parent.
        CubaModule cubaModule = getModuleForNode(node);
        if (cubaModule == null) {
            AbstractTreeNode<?> parent = node.getParent();
            if (parent != null) {
                return getCubaModuleRecursive(parent);
            }
            return null;
        }
        return cubaModule;
    }

    /**
     * Middleware, data model and generic UI sections map to fixed modules, while a module-sources
     * section carries its own; any other node gives null.
     */
    private CubaModule getModuleForNode(@NotNull AbstractTreeNode<?> node) {
        if (node instanceof MiddlewareSection) {
            return CubaModule.CORE;
        } else if (node instanceof DataModelSection) {
            return CubaModule.GLOBAL;
        } else if (node instanceof GenericUiSection) {
            return CubaModule.WEB;
        } else if (node instanceof ModuleSourcesSection) {
            return ((ModuleSourcesSection) node).getCubaModule();
        }
        return null;
    }

    /**
     * Default target module, used both as the creation fallback and for the project-tree
     * enablement check.
     */
    protected abstract CubaModule getCubaModule();

    @Nullable
    protected abstract PsiElement[] createElements(@NotNull Project project,
                                                   @NotNull AnActionEvent actionEvent,
                                                   @NotNull PsiDirectory directory);

    @Nullable
    private CubaModule getDefaultModuleForSelectedSection(@NotNull AnActionEvent actionEvent) {
        // Unlike getCubaModule(event), this maps every node the stream yields and takes the first
        // that resolves. It neither climbs parents nor handles PSI nodes.
        return CubaActionUtil.getSelectedTreeNodesHierarchyStream(actionEvent)
                .map(this::getModuleForNode)
                .nonNull()
                .findFirst()
                .orElse(null);
    }
}
