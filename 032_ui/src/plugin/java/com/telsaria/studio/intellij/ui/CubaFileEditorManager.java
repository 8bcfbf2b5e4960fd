/*
 * Keeps the editor tabs of open files in step with the editor providers that are available when
 * project data is imported or the subscription changes. Import and activation events add editors
 * from providers that a file's tabs do not yet use, in every split window, and then set full mode
 * on screen preview editors of files that were open only with ScreenDesignerProvider. Deactivation
 * and state-change events switch every screen preview editor to text-only layout, then close and
 * reopen all files. All of this work is deferred to the UI thread with invokeLater, and each task
 * first checks that the project is still open.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.SubscriptionActivatedListener;
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener;
import com.telsaria.studio.backend.events.SubscriptionStateChangedListener;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.backend.util.license.newImpl.StudioLicenseState;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerProvider;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite;
import com.intellij.openapi.fileEditor.impl.EditorsSplitters;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * One instance serves as the handler for each listener interface, and all of its handlers work on
 * the same three fields.
 */
public class CubaFileEditorManager implements ProjectDataImportedListener,
        SubscriptionActivatedListener,
        SubscriptionDeactivatedListener,
        SubscriptionStateChangedListener,
        ProjectComponent {

    /**
     * The three fields are looked up once in the constructor and used by every handler.
     */
    private final FileEditorManager fileEditorManager;
    private final Project project;
    private final StudioProject studioProject;

    public CubaFileEditorManager(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        fileEditorManager = FileEditorManager.getInstance(project);

        // Passing the project to connect ties each connection to the project's lifetime, so the
        // bus drops it when the project is disposed.
        project.getMessageBus().connect(project).subscribe(PROJECT_DATA_IMPORTED_TOPIC, this);
        project.getMessageBus().connect(project).subscribe(SUBSCRIPTION_ACTIVATED_TOPIC, this);
        project.getMessageBus().connect(project).subscribe(SUBSCRIPTION_DEACTIVATION_TOPIC, this);
    }

    @Override
    public void projectImported() {
        // The task runs later on the UI thread, so the project may be disposed by then, and
        // editors are built only once the project has been parsed.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed() && studioProject.isCubaProjectParsed()) {
                createEditors();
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
        // Only FileEditorManagerImpl gives access to the splitters, and nothing is done when
        // AppStudioUtils.b() returns false.
        if (!(fileEditorManager instanceof FileEditorManagerImpl) || !AppStudioUtils.b())
            return;

        for (VirtualFile openFile : fileEditorManager.getOpenFiles()) {
            // The provider set is built per file from all of its composites, because one file can
            // be open in several split windows.
            Set<FileEditorProvider> usedProviders = new HashSet<>();
            List<EditorWithProviderComposite> composites = getEditorComposites(
                    (FileEditorManagerImpl) fileEditorManager, openFile);
            for (EditorWithProviderComposite composite : composites) {
                ContainerUtil.addAll(usedProviders, composite.getProviders());
            }
            FileEditorProviderManager editorProviderManager = FileEditorProviderManager.getInstance();
            FileEditorProvider[] newProviders = editorProviderManager.getProviders(project, openFile);
            //Create editors for all providers except used one
            if (newProviders.length > usedProviders.size()) {
                List<FileEditorProvider> providers = new ArrayList<>(Arrays.asList(newProviders));
                providers.removeAll(usedProviders);
                for (EditorWithProviderComposite composite : composites) {
                    for (FileEditorProvider newProvider : providers) {
                        // createEditor is called once per composite, so each split window gets its
                        // own editor instance.
                        composite.addEditor(newProvider.createEditor(project, openFile), newProvider);
                    }
                }
            }
            // The provider set passed here was collected before any editors were added, so it
            // describes how the file was first opened.
            initScreenDesigner(usedProviders, composites, openFile);
        }
    }

    private void initScreenDesigner(Set<FileEditorProvider> usedProviders,
                                    List<EditorWithProviderComposite> composites, VirtualFile openFile) {
        // The method acts only when the file was opened with exactly one provider and that
        // provider is a ScreenDesignerProvider.
        if (usedProviders.size() != 1 || !(usedProviders.iterator().next() instanceof ScreenDesignerProvider))
            return;

        for (EditorWithProviderComposite composite : composites) {
            for (FileEditor editor : composite.getEditors()) {
                if (editor instanceof ScreenTextEditorWithPreview) {
                    boolean showDesigner = isScreenDesignerShow(openFile);
                    ((ScreenTextEditorWithPreview) editor).setFullMode(showDesigner);
                    // The selected editor is notified again so that it picks up the new mode right
                    // away.
                    if (fileEditorManager.getSelectedEditor() == editor) {
                        editor.selectNotify();
                    }
                }
            }
        }
    }

    private boolean isScreenDesignerShow(VirtualFile file) {
        // The method returns false while indexing is running (dumb mode), before the project is
        // parsed, or when AppStudioUtils.b() returns false.
        if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project) || !AppStudioUtils.b()) {
            return false;
        }

        if (file.isValid() && CubaVfsUtil.isProjectFile(project, file)) {
            if (file.getFileType() != StdFileTypes.XML) return false;

            // PSI may only be read inside a read action, and disposal is checked again under that
            // lock before the PSI is used.
            return ReadAction.compute(() -> {
                if (project.isDisposed()) return false;
                PsiFile psiParsedFile = PsiManager.getInstance(project).findFile(file);
                if (!(psiParsedFile instanceof XmlFile)) return false;

                // The result is true only for a window descriptor that CubaWindows finds free of
                // invalid themes or assignments.
                return CubaWindows.isWindowDescriptor((XmlFile) psiParsedFile) &&
                        !CubaWindows.containsInvalidThemesOrAssigned((XmlFile) psiParsedFile);
            });
        }
        return false;
    }

    @NotNull
    public static List<EditorWithProviderComposite> getEditorComposites(FileEditorManagerImpl fileEditorManager,
                                                                        @NotNull VirtualFile file) {
        List<EditorWithProviderComposite> composites = new ArrayList<>();
        // The method returns an empty list when the file is not open in any splitter.
        for (EditorsSplitters splitters : fileEditorManager.getAllSplitters()) {
            composites.addAll(splitters.findEditorComposites(file));
        }
        return composites;
    }

    @Override
    public void subscriptionDeactivated() {
        refreshEditors();
    }

    private void refreshEditors() {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                // Every preview editor is switched to text-only layout first, before the tabs are
                // rebuilt.
                for (FileEditor editor : fileEditorManager.getAllEditors()) {
                    if (editor instanceof ScreenTextEditorWithPreview) {
                        ((ScreenTextEditorWithPreview) editor)
                                .selectLayout(ScreenTextEditorWithPreview.Layout.SHOW_EDITOR);
                    }
                }

                if (fileEditorManager instanceof FileEditorManagerImpl) {
                    // The open files are captured before closing, because closeAllFiles leaves the
                    // open list empty.
                    VirtualFile[] openFiles = fileEditorManager.getOpenFiles();

                    ((FileEditorManagerImpl) fileEditorManager).closeAllFiles();

                    // Reopening builds the editors again from the providers available now, in the
                    // same order as the captured array; false means a file is opened without
                    // taking focus.
                    StreamEx.of(openFiles)
                            .forEach(f -> fileEditorManager.openFile(f, false));
                }
            }
        });
    }

    @Override
    public void onSubscriptionStateChanged(@NotNull StudioLicenseState licenseState) {
        // A change of state triggers the same full rebuild as deactivation does.
        refreshEditors();
    }
}
