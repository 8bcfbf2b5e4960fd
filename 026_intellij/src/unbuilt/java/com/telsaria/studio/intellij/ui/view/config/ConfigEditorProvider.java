/*
 * Supplies an extra editor tab for project XML files that match a menu config or a view config
 * known to the project, plus static helpers that open such a file and focus an item in it. accept
 * runs cheap file checks and then, inside a read action, resolves the file through findConfig.
 * createEditor repeats that lookup by path and builds a view or menu editor from the result.
 * findConfig tries menu configs before view configs, matching each by equality of its real path
 * with the file's path.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.CubaConfig;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.editor.StudioEditorUtils;
import com.telsaria.studio.intellij.ui.menu.MenuConfigEditor;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigEditorProvider implements FileEditorProvider, DumbAware {
    /**
     * Editor type id: getEditorTypeId returns it, and both navigate helpers pass it to
     * setSelectedEditor to switch a writable file onto this editor.
     */
    public static final String ID = "cuba_config";

    /**
     * A null tag, or a tag with no backing virtual file, is ignored. A view is selected only when
     * the tag maps to a ViewItem DOM element and the editor that ends up selected is a
     * ViewConfigEditor.
     */
    public static void navigateToView(@Nullable XmlTag tag) {
        if (tag == null)
            return;

        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(tag);
        if (virtualFile == null)
            return;

        Project project = tag.getProject();
        FileEditorManager editorManager = FileEditorManager.getInstance(project);
        OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, virtualFile);
        // Opens and focuses the file first; the editor switch below then acts on that open file.
        openFileDescriptor.navigate(true);

        if (virtualFile.isWritable()) {
            editorManager.setSelectedEditor(virtualFile, ID);
            FileEditor selectedEditor = editorManager.getSelectedEditor(virtualFile);
            DomElement domElement = DomManager.getDomManager(project).getDomElement(tag);
            if (domElement instanceof ViewItem && selectedEditor instanceof ViewConfigEditor) {
                ((ViewConfigEditor) selectedEditor).selectView(((ViewItem) domElement));
            }
        } else {
            // Read-only files are switched to the plain text editor, so this path never shows them
            // in the config editor.
            editorManager.setSelectedEditor(virtualFile, TextEditorProvider.getInstance().getEditorTypeId());
        }
    }

    /**
     * Unlike navigateToView there are no null checks, and a read-only file stays on whichever
     * editor navigation opened.
     */
    public static void navigateToMenuItem(MenuItem menuItem, XmlFile file) {
        Project project = file.getProject();
        VirtualFile virtualFile = file.getVirtualFile();
        FileEditorManager editorManager = FileEditorManager.getInstance(project);
        OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, virtualFile);
        openFileDescriptor.navigate(true);

        if (virtualFile.isWritable()) {
            editorManager.setSelectedEditor(virtualFile, ID);
            FileEditor selectedEditor = editorManager.getSelectedEditor(virtualFile);
            if (selectedEditor instanceof MenuConfigEditor) {
                ((MenuConfigEditor) selectedEditor).selectNode(menuItem);
            }
        }
    }

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // Both conditions must hold, so the tab is offered only when premium editors are available
        // and the file resolves to a menu or view config.
        return StudioEditorUtils.isStudioPremiumEditorsAvailable(project) && isViewConfig(project, file);
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        // The path is built the same way as in isViewConfig, so a file accept passed should
        // resolve to the same config here.
        Path path = Paths.get(file.getPath());
        CubaConfig cubaConfig = findConfig(project, path);
        if (cubaConfig instanceof ViewConfig) {
            return new ViewConfigEditor(project, (ViewConfig) cubaConfig);
        } else {
            // Anything that is not a view config must be a menu config; otherwise checkArgument
            // throws IllegalArgumentException, including when the lookup returns null.
            Preconditions.checkArgument(cubaConfig instanceof MenuConfig);
            return new MenuConfigEditor(project, (MenuConfig) cubaConfig);
        }
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return ID;
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // The editor is placed after the platform's default editor, so it appears as an extra tab
        // and does not replace the text editor.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }

    /**
     * Despite the name, this also returns true for menu configs, because findConfig checks menus
     * first. The cheap validity, project, module and file-type checks run before any read action
     * is taken.
     */
    public static boolean isViewConfig(@NotNull Project project, @NotNull VirtualFile file) {
        if (!file.isValid() || !CubaVfsUtil.isProjectFile(project, file)
                || CubaModuleUtil.getCubaModule(project, file) == null)
            return false;

        if (file.getFileType() != XmlFileType.INSTANCE)
            return false;

        // PSI and the config lookup are read inside a read action. Project disposal is rechecked
        // there because it may happen after the outer checks.
        return ReadAction.compute(() -> {
            if (project.isDisposed()) {
                return false;
            }

            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (!(psiFile instanceof XmlFile)) {
                return false;
            }

            Path path = Paths.get(file.getPath());
            return findConfig(project, path) != null;
        });
    }

    /**
     * Returns null when neither kind matches. A path that matches both kinds yields the menu
     * config.
     */
    public static CubaConfig findConfig(@NotNull Project project, Path path) {
        MenuConfig menuConfig = findMenuConfig(path, StudioProject.getInstance(project));
        return menuConfig != null
                ? menuConfig
                : findViewConfig(project, path);
    }

    @Nullable
    public static ViewConfig findViewConfig(@NotNull Project project, Path path) {
        // This is a linear scan that returns the first match. Paths are compared with Path.equals,
        // so both sides must be in the same textual form to match.
        Set<ViewConfig> viewConfigs = ViewSearch.getInstance(project).getProjectViewConfigs();
        for (ViewConfig viewConfig : viewConfigs) {
            if (viewConfig.getRealPath().equals(path)) {
                return viewConfig;
            }
        }
        return null;
    }

    @Nullable
    public static MenuConfig findMenuConfig(Path path, StudioProject project) {
        // Returns the first menu whose real path equals the given path, or null if none does.
        List<MenuConfig> menuConfigs = project.getMenus();
        for (MenuConfig menuConfig : menuConfigs) {
            if (menuConfig.getRealPath().equals(path)) {
                return menuConfig;
            }
        }
        return null;
    }
}
