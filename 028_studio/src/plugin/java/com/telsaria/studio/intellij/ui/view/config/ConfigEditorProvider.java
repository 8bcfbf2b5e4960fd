/*
 * Lets the IDE open project view config and menu config XML files in a dedicated editor tab after
 * the default text editor, and offers helpers that jump to a view tag or menu item in that editor.
 * accept decides whether the editor is offered; it first checks project state, then matches the
 * file's path against the project's menu configs and view configs. createEditor repeats the same
 * lookup through findConfig and builds either a ViewConfigEditor or a MenuConfigEditor from the
 * config it finds.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.CubaConfig;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.ui.menu.MenuConfigEditor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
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
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigEditorProvider implements FileEditorProvider, DumbAware {
    /**
     * Editor type id; the navigation helpers pass it to setSelectedEditor to switch to this
     * editor.
     */
    public static final String ID = "cuba_config";

    /**
     * Does nothing for a null tag or a tag without a backing file.
     */
    public static void navigateToView(@Nullable XmlTag tag) {
        if (tag == null) {
            return;
        }
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(tag);
        if (virtualFile == null) {
            return;
        }

        Project project = tag.getProject();

        FileEditorManager manager = FileEditorManager.getInstance(project);
        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile);
        // Opens and focuses the file before choosing which of its editors to show.
        descriptor.navigate(true);

        final boolean writable = virtualFile.isWritable();
        // Writable files switch to this editor; read-only files are shown in the plain text editor
        // instead.
        if (writable) {
            manager.setSelectedEditor(virtualFile, ID);
            FileEditor editor = manager.getSelectedEditor(virtualFile);
            DomElement domElement = DomManager.getDomManager(project).getDomElement(tag);
            // A view is selected only when the tag maps to a ViewItem and the selected editor is a
            // ViewConfigEditor; otherwise the file stays open with nothing selected.
            if (domElement instanceof ViewItem && editor instanceof ViewConfigEditor) {
                ((ViewConfigEditor) editor).selectView((ViewItem) domElement);
            }
        } else {
            manager.setSelectedEditor(virtualFile, TextEditorProvider.getInstance().getEditorTypeId());
        }
    }

    /**
     * Has no null checks. For a read-only file it only opens the file and does not select this
     * editor or the menu item.
     */
    public static void navigateToMenuItem(MenuItem menuItem, XmlFile psiFile) {
        Project project = psiFile.getProject();
        VirtualFile virtualFile = psiFile.getVirtualFile();

        FileEditorManager manager = FileEditorManager.getInstance(project);
        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile);
        descriptor.navigate(true);

        if (virtualFile.isWritable()) {
            manager.setSelectedEditor(virtualFile, ID);
            FileEditor editor = manager.getSelectedEditor(virtualFile);
            if (editor instanceof MenuConfigEditor) {
                ((MenuConfigEditor) editor).selectNode(menuItem);
            }
        }
    }

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // Rejects the file while indexes are being built, before the project has been parsed, or
        // when the third check returns false; only then does the path lookup run.
        if (DumbService.isDumb(project)
                || !StudioProject.isCubaProjectParsed(project)
                || !AppStudioUtils.b()) {
            return false;
        }
        return isViewConfig(project, file);
    }

    /**
     * A view or menu config of the project, whatever the licence (the premium advertiser asks it).
     */
    public static boolean isViewConfig(@NotNull Project project, @NotNull VirtualFile file) {
        // Cheap checks on the virtual file run before taking the read lock.
        if (!file.isValid()) {
            return false;
        }

        if (file.getFileType() != StdFileTypes.XML) {
            return false;
        }

        // PSI and config lookups run inside a read action, and a project disposed in the meantime
        // yields false.
        return ReadAction.compute(() -> {
            if (project.isDisposed()) {
                return Boolean.FALSE;
            }

            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (!(psiFile instanceof XmlFile)) {
                return Boolean.FALSE;
            }

            // The path comes straight from file.getPath, and the lookup compares it with each
            // config's real path using Path.equals.
            CubaConfig config = findConfig(project, Paths.get(file.getPath()));
            if (config == null) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        });
    }

    /**
     * Menu configs are searched first, so a path matching both kinds resolves to the menu config.
     */
    public static CubaConfig findConfig(@NotNull Project project, Path realPath) {
        MenuConfig menu = findMenuConfig(realPath, StudioProject.getInstance(project));
        return menu != null ? menu : findViewConfig(project, realPath);
    }

    /** The project's menu config at the path, or null. */
    @Nullable
    public static MenuConfig findMenuConfig(Path realPath, StudioProject studioProject) {
        for (MenuConfig menu : studioProject.getMenus()) {
            if (menu.getRealPath().equals(realPath)) {
                return menu;
            }
        }
        return null;
    }

    /** The project's view config at the path, or null. */
    @Nullable
    public static ViewConfig findViewConfig(@NotNull Project project, Path realPath) {
        // Returns the first view config whose real path equals the given path, in the set's
        // iteration order.
        Set<ViewConfig> views = ViewSearch.getInstance(project).getProjectViewConfigs();
        for (ViewConfig view : views) {
            if (view.getRealPath().equals(realPath)) {
                return view;
            }
        }
        return null;
    }

    @Override
    @NotNull
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        // Depends on accept having already found a config. If none is found, null fails the
        // instanceof test and checkArgument throws IllegalArgumentException.
        CubaConfig config = findConfig(project, Paths.get(file.getPath()));
        if (config instanceof ViewConfig) {
            return new ViewConfigEditor(project, (ViewConfig) config);
        } else {
            Preconditions.checkArgument(config instanceof MenuConfig);
            return new MenuConfigEditor(project, (MenuConfig) config);
        }
    }

    @Override
    @NotNull
    public String getEditorTypeId() {
        return ID;
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // Keeps the default XML text editor as the first tab, with this editor placed after it.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }

}
