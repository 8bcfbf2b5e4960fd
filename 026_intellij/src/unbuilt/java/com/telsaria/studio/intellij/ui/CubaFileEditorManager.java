/*
 * Project-level listener that rebuilds file editors when project data is imported or the
 * subscription changes. On import and activation it adds editors from newly available providers to
 * files that are already open. It also switches screen-designer editors into full mode when the
 * file qualifies as a window descriptor. On deactivation or a license state change it drops every
 * preview editor back to plain text layout, then closes and reopens all open files so their
 * editors are created anew. All editor work is deferred to the event dispatch thread and skipped
 * once the project is disposed.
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
import com.intellij.openapi.fileEditor.impl.EditorComposite;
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

public class CubaFileEditorManager implements ProjectDataImportedListener, SubscriptionActivatedListener, SubscriptionDeactivatedListener, SubscriptionStateChangedListener, ProjectComponent {

    private final Project project;
    private final StudioProject studioProject;
    private final FileEditorManager fileEditorManager;

    public CubaFileEditorManager(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);

        this.fileEditorManager = FileEditorManager.getInstance(project);

        // Each connection is parented to the project, so the subscriptions end when the project is
        // disposed.
        project.getMessageBus().connect(project).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
        project.getMessageBus().connect(project).subscribe(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC, this);
        project.getMessageBus().connect(project).subscribe(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC, this);
    }

    @Override
    public void projectImported() {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Editors are rebuilt only after the CUBA project model has been parsed; an import
            // that leaves it unparsed does nothing.
            if (!project.isDisposed()
                    && studioProject.isCubaProjectParsed()) {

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
        // Composite access below needs the concrete manager implementation, so any other manager
        // skips the whole pass; AppStudioUtils.b() must also be true.
        if (!(fileEditorManager instanceof FileEditorManagerImpl)) {
            return;
        }

        if (!AppStudioUtils.b()) {
            return;
        }

        for (VirtualFile file : fileEditorManager.getOpenFiles()) {
            // A fresh set for each file holds the providers already backing any of this file's
            // composites, across every splitter.
            Set<FileEditorProvider> usedProviders = new HashSet<>();
            List<EditorComposite> editorComposites = getEditorComposites((FileEditorManagerImpl) fileEditorManager, file);

            for (EditorComposite editorComposite : editorComposites) {
                ContainerUtil.addAll(usedProviders, editorComposite.getProviders());
            }

            FileEditorProviderManager providerManager = FileEditorProviderManager.getInstance();
            FileEditorProvider[] providers = providerManager.getProviders(project, file);
            // Only counts are compared: e.g. 2 available providers against 1 used adds an editor
            // for the 1 missing provider to each composite, while equal counts add nothing even if
            // the sets differ.
            if (providers.length > usedProviders.size()) {
                List<FileEditorProvider> unusedProviders = new ArrayList<>(Arrays.asList(providers));
                unusedProviders.removeAll(usedProviders);

                for (EditorComposite editorComposite : editorComposites) {
                    for (FileEditorProvider provider : unusedProviders) {
                        editorComposite.addEditor(provider.createEditor(project, file), provider);
                    }
                }
            }

            // usedProviders was filled before any editors were added, so it describes the file's
            // state before this pass.
            initScreenDesigner(usedProviders, editorComposites, file);
        }
    }

    private void initScreenDesigner(Set<FileEditorProvider> usedProviders, List<EditorComposite> editorComposites, VirtualFile file) {
        // Acts only when the file was backed by exactly one provider and that provider is the
        // screen designer one.
        if (usedProviders.size() != 1 || !(usedProviders.iterator().next() instanceof ScreenDesignerProvider)) {
            return;
        }

        for (EditorComposite composite : editorComposites) {
            for (FileEditor editor : composite.getEditors()) {
                if (editor instanceof ScreenTextEditorWithPreview) {
                    boolean screenDesignerShow = isScreenDesignerShow(file);
                    ((ScreenTextEditorWithPreview) editor).setFullMode(screenDesignerShow);

                    // Editors in background tabs are not re-notified; only the selected one is.
                    if (fileEditorManager.getSelectedEditor() == editor) {
                        editor.selectNotify();
                    }
                }
            }
        }
    }

    /**
     * Check window structure and subscription
     *
     * @param virtualFile file
     * @return true if cuba window
     */
    private boolean isScreenDesignerShow(VirtualFile virtualFile) {
        // Cheap state and file checks run first; PSI is read only for a valid project XML file in
        // smart mode with a parsed project.
        if (DumbService.isDumb(project)
                || !StudioProject.isCubaProjectParsed(project)
                || !AppStudioUtils.b()) {
            return false;
        }

        if (!virtualFile.isValid() || !CubaVfsUtil.isProjectFile(project, virtualFile)) {
            return false;
        }

        if (virtualFile.getFileType() != StdFileTypes.XML) {
            return false;
        }

        return ReadAction.compute(() -> {
            // Disposal is checked again inside the read action, since the project may be disposed
            // between the earlier checks and this point.
            if (project.isDisposed()) {
                return false;
            }

            PsiFile xmlPsiFile = PsiManager.getInstance(project).findFile(virtualFile);
            if (!(xmlPsiFile instanceof XmlFile)) {
                return false;
            }

            // True only for a window descriptor for which containsInvalidThemesOrAssigned is
            // false.
            return CubaWindows.isWindowDescriptor((XmlFile) xmlPsiFile)
                    && !CubaWindows.containsInvalidThemesOrAssigned((XmlFile) xmlPsiFile);
        });
    }

    @NotNull
    public static List<EditorComposite> getEditorComposites(FileEditorManagerImpl fileEditorManagerImpl, @NotNull VirtualFile file) {
        List<EditorComposite> allComposites = new ArrayList<>();
        // A file open in two split panes yields one composite from each splitter, so callers get
        // one entry per pane.
        for (EditorsSplitters splitter : fileEditorManagerImpl.getAllSplitters()) {
            allComposites.addAll(splitter.getAllComposites(file));
        }
        return allComposites;
    }

    @Override
    public void subscriptionDeactivated() {
        refreshEditors();
    }

    private void refreshEditors() {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                // Preview editors are switched to plain editor layout before any files are closed.
                for (FileEditor editor : fileEditorManager.getAllEditors()) {
                    if (editor instanceof ScreenTextEditorWithPreview) {
                        ((ScreenTextEditorWithPreview) editor).selectLayout(ScreenTextEditorWithPreview.Layout.SHOW_EDITOR);
                    }
                }

                // reopen all files so that editors are recreated
                if (fileEditorManager instanceof FileEditorManagerImpl) {
                    // Open files are captured before closeAllFiles, which would otherwise leave
                    // nothing to reopen; each file is reopened without focusing its editor.
                    VirtualFile[] files = fileEditorManager.getOpenFiles();
                    ((FileEditorManagerImpl) fileEditorManager).closeAllFiles();

                    StreamEx.of(files).forEach(f -> fileEditorManager.openFile(f, false));
                }
            }
        });
    }

    @Override
    public void onSubscriptionStateChanged(@NotNull StudioLicenseState licenseState) {
        // Any license state change triggers the same full close-and-reopen as deactivation.
        refreshEditors();
    }

}
