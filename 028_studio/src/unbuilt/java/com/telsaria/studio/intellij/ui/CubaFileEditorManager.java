/*
 * Project component that reacts to four message-bus events by rebuilding the editors of open
 * files. Each handler defers its work to the UI thread with invokeLater and skips it if the
 * project has been disposed meanwhile. A data import or an activated subscription adds editors
 * from newly available providers to every open editor tab; loaded base themes reinitialize the
 * embedded browsers; a deactivated subscription closes and reopens all files. All four paths act
 * only when the editor manager is a FileEditorManagerImpl.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.events.BaseThemesLoadedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.SubscriptionActivatedListener;
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.intellij.ui.browser.WebBrowserManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite;
import com.intellij.openapi.fileEditor.impl.EditorsSplitters;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class CubaFileEditorManager implements  BaseThemesLoadedListener, ProjectDataImportedListener,
        SubscriptionActivatedListener, SubscriptionDeactivatedListener, ProjectComponent {

    private Project project;
    private StudioProject studioProject;
    private FileEditorManager fileEditorManager;
    private WebBrowserManager webBrowserManager;

    public CubaFileEditorManager(Project project, StudioProject studioProject, FileEditorManager fileEditorManager, WebBrowserManager webBrowserManager) {
        this.project = project;
        this.studioProject = studioProject;
        this.fileEditorManager = fileEditorManager;
        this.webBrowserManager = webBrowserManager;

        // Each subscription uses its own connection whose parent disposable is the project, so all
        // four are disconnected when the project is disposed.
        project.getMessageBus()
                .connect(project)
                .subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
        project.getMessageBus()
                .connect(project)
                .subscribe(BaseThemesLoadedListener.BASE_THEMES_LOADED_TOPIC, this);
        project.getMessageBus()
                .connect(project)
                .subscribe(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC, this);
        project.getMessageBus()
                .connect(project)
                .subscribe(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC, this);
    }

    @Override
    public void projectImported() {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                // Editors are added only when studioProject.isCubaProjectParsed() is true;
                // otherwise the import event does nothing.
                if (studioProject.isCubaProjectParsed()) {
                    createEditors();
                }
            }
        });
    }

    @Override
    public void baseThemesLoaded() {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                reinitEditors();
            }
        });
    }

    @Override
    public void subscriptionActivated() {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                createEditors();
            }
        });
    }

    private void createEditors() {
        // Returns without changes when the manager is a different implementation, whose splitters
        // can't be reached, or when AppStudioUtils.b() returns false.
        if (!(fileEditorManager instanceof FileEditorManagerImpl) || !AppStudioUtils.b()) {
            return;
        }

        for (final VirtualFile file : ((FileEditorManagerImpl)fileEditorManager).getOpenFiles()) {
            // Providers already in use are gathered across every composite of the file, since a
            // file open in several split windows has one composite per window.
            final Set<FileEditorProvider> existingFileProviders = new HashSet<>();
            final List<EditorWithProviderComposite> editorComposites = getEditorComposites((FileEditorManagerImpl)fileEditorManager, file);
            for (EditorWithProviderComposite composite : editorComposites) {
                ContainerUtil.addAll(existingFileProviders, composite.getProviders());
            }

            final FileEditorProviderManager editorProviderManager = FileEditorProviderManager.getInstance();
            final FileEditorProvider[] providers = editorProviderManager.getProviders(project, file);

            // Compares counts only: with 3 providers available and 2 already in use, the one
            // missing provider is added; equal counts add nothing.
            if (providers.length > existingFileProviders.size()) {
                final List<FileEditorProvider> newFileProviders = new ArrayList<>(Arrays.asList(providers));
                newFileProviders.removeAll(existingFileProviders);
                for (EditorWithProviderComposite composite : editorComposites) {
                    for (FileEditorProvider p : newFileProviders) {
                        // A new editor is created per composite and per provider, so 1 new
                        // provider and 2 split windows make 2 createEditor calls.
                        composite.addEditor(p.createEditor(project, file), p);
                    }
                }
            }
        }
    }

    private void reinitEditors() {
        if (!(fileEditorManager instanceof FileEditorManagerImpl) || !AppStudioUtils.b()) {
            return;
        }

        // Only the browsers are reinitialized; the file editors themselves are left as they are.
        webBrowserManager.reinitBrowsers();
    }

    @NotNull
    public static List<EditorWithProviderComposite> getEditorComposites(FileEditorManagerImpl fileEditorManager,
                                                                         @NotNull final VirtualFile file) {
        // Collects composites from all splitters, which covers every split window; an empty list
        // means the file isn't open in any of them.
        final List<EditorWithProviderComposite> res = new ArrayList<>();
        final Set<EditorsSplitters> allSplitters = fileEditorManager.getAllSplitters();
        for (EditorsSplitters splitters : allSplitters) {
            res.addAll(splitters.findEditorComposites(file));
        }
        return res;
    }

    @Override
    public void subscriptionDeactivated() {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed() && fileEditorManager instanceof FileEditorManagerImpl) {
                // The open files are captured before closing, then each is reopened without moving
                // focus, so every file gets freshly built editors.
                VirtualFile[] openFiles = fileEditorManager.getOpenFiles();
                ((FileEditorManagerImpl) fileEditorManager).closeAllFiles();
                StreamEx.of(openFiles).forEach(vf -> fileEditorManager.openFile(vf, false));
            }
        });

    }
}
