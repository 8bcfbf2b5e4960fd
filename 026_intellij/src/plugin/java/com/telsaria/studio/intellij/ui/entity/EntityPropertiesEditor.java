/*
 * Provides a properties editor tab for an entity source file: a panel under a loading layer,
 * filled from the entity model built from the file's first class. Selecting the tab sets the
 * active flag and runs activatePanel. That method reads the model in a non-blocking background
 * read, then activates the panel on the UI thread once indexes are ready and restores the selected
 * attribute. While the tab is active, a 500 ms loop pushes panel edits into the model when the
 * file's document has no uncommitted text, and deselecting commits once more. External PSI changes
 * and deletions of other entity or enum files call reload, which runs selection again and keeps
 * the chosen row.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.intellij.CubaDumbService;
import com.telsaria.studio.backend.ed.EntityPsiWatchEngine;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.enumd.indexing.EnumSearch;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.LoadingDecorator;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.ui.EditorNotifications;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityPropertiesEditor extends UserDataHolderBase implements FileEditor {

    private final Project project;
    private final DumbService dumbService;

    /**
     * Written by the background read in activatePanel and read on the UI thread; it stays null
     * until a model has been built, and until then the panel is never activated.
     */
    private EntityModel editedModel;
    private EntityPsi entityPsi;

    private LoadingDecorator loadingDecorator;
    private EntityPropertiesPanel entityPropertiesPanel;

    VirtualFile editingFile;
    private com.intellij.psi.impl.PsiManagerImpl psiManager;
    private PsiDocumentManager psiDocumentManager;
    private EntityPsiWatchEngine entityPsiWatchEngine;
    private Runnable psiChangeListener;
    EditorNotifications editorNotifications;
    EntitySearch entitySearch;
    EnumSearch enumSearch;
    /**
     * Volatile because the background read in activatePanel checks it off the UI thread; it is
     * true from selectNotify until the end of deselectNotify.
     */
    private volatile boolean active = false;
    private Alarm commitAlarm;

    public EntityPropertiesEditor(Project project, VirtualFile entityFile) {
        this.project = project;
        this.editingFile = entityFile;
        this.psiManager = (PsiManagerImpl) PsiManager.getInstance(project);
        this.psiDocumentManager = PsiDocumentManager.getInstance(project);
        this.entityPropertiesPanel = new EntityPropertiesPanel(project);
        this.entityPsiWatchEngine = EntityPsiWatchEngine.getInstance(project);
        this.dumbService = DumbService.getInstance(project);
        this.editorNotifications = EditorNotifications.getInstance(project);
        this.entitySearch = EntitySearch.getInstance(project);
        this.enumSearch = EnumSearch.getInstance(project);

        // Kept in a field so that dispose removes the same listener instance that was registered
        // here.
        psiChangeListener = this::onExternalPsiChange;
        this.entityPsiWatchEngine.addNonPropsEditorChangeListener(editingFile, psiChangeListener);

        // The alarm is parented to this editor, so it is disposed with it. commitIfModified
        // schedules itself again each time, so this one request starts the polling loop, which
        // stops once the alarm is disposed. The Alarm stand-in takes no modality state, so the
        // request is handed on to invokeLater in the non-modal state.
        this.commitAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, this);
        this.commitAlarm.addRequest(() -> ApplicationManager.getApplication()
                .invokeLater(this::commitIfModified, ModalityState.NON_MODAL), 500);

        // Both bus connections take this editor as parent, so the subscriptions end when the
        // editor is disposed.
        this.project.getMessageBus().connect(this).subscribe(
                FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileManagerSelectionListener(this)
        );

        // The panel starts out covered by the loading layer; it is uncovered only when
        // activatePanel's UI continuation calls stopLoading.
        this.loadingDecorator = new LoadingDecorator(entityPropertiesPanel, this, 10);
        loadingDecorator.startLoading(false);

        this.project.getMessageBus().connect(this).subscribe(
                VirtualFileManager.VFS_CHANGES, new EntityPropertiesEditorVfsListener(this, project)
        );
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return loadingDecorator.getComponent();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return entityPropertiesPanel.getPreferredFocusedComponent();
    }

    @NotNull
    @Override
    public String getName() {
        return EditorType.ENTITY_PROPERTIES.getName();
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) {
    }

    @Override
    public boolean isModified() {
        // Always reports unmodified; panel edits go into the model through commitIfModified
        // instead.
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public final void selectNotify() {
        // Active must be set before activatePanel, because both its background read and its UI
        // continuation return early while it is false.
        active = true;
        activatePanel();
    }

    @Override
    public void deselectNotify() {
        // The panel's pending edit is committed first so that commitIfModified sees it, and active
        // is cleared only afterwards because commitIfModified does nothing while inactive.
        entityPropertiesPanel.triggerCommit();
        commitIfModified();
        active = false;
    }

    @Nullable
    @Override
    public VirtualFile getFile() {
        return editingFile;
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
    }


    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
    }

    @Nullable
    @Override
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Override
    public void dispose() {
        // The alarm and the bus connections are disposed with the editor through their parent;
        // this listener must be removed explicitly.
        this.entityPsiWatchEngine.removeNonPropsEditorChangeListener(editingFile, psiChangeListener);
        this.entityPropertiesPanel.dispose();
    }

    private void activatePanel() {

        // The panel is covered again while a fresh model is read, and it stays covered if no model
        // results.
        loadingDecorator.startLoading(false);

        PsiFile file = psiManager.findFile(editingFile);
        // A missing PSI file ends activation with an exception before any background work starts.
        if (file == null) {
            throw new IllegalArgumentException("psifile cannot be null");
        }

        entityPropertiesPanel.deactivate();

        // A smart pointer is used because the file is resolved again inside the background read,
        // which may run after its PSI has been rebuilt.
        SmartPsiElementPointer<PsiFile> pointer = SmartPointerManager.getInstance(project)
                .createSmartPsiElementPointer(file);

        // 1.4.32's ReadAction.nonBlocking takes only a Callable, so the read returns null.
        ReadAction.nonBlocking(() -> {
                    // Selection may have moved away before the read runs; nothing is loaded then.
                    if (!active) {
                        return null;
                    }
                    final PsiFile[] tempFile = {null};
                    // 1.4.32's DumbService has no withAlternativeResolveEnabled, so the model is
                    // built with plain resolve. If the indexes aren't ready, the previous
                    // entityPsi and editedModel stay in place.
                    ((Runnable) () -> {
                        tempFile[0] = pointer.getElement();
                        if (tempFile[0] != null) {
                            // The cast relies on the file owning classes, which the provider's
                            // isEntity check requires; only the first class is treated as the
                            // entity.
                            PsiClass[] classes = ((PsiClassOwner) tempFile[0]).getClasses();
                            if (classes.length > 0) {
                                try {
                                    entityPsi = EntityPsi.getInstance(classes[0]);
                                    editedModel = entityPsi.getModel();
                                } catch (IndexNotReadyException inre) {
                                    // indexes are not ready yet: load again once they are
                                    ApplicationManager.getApplication().invokeLater(() ->
                                            CubaDumbService.runWhenSmart(project, () -> {
                                                // The retry runs only if the tab is still selected
                                                // once indexes are ready.
                                                if (active) {
                                                    activatePanel();
                                                }
                                            }));
                                }
                            }
                        }
                    }).run();
                    return null;
                })
                .finishOnUiThread(ModalityState.any(), v -> {
                    // Skipped when the tab was deselected meanwhile or no model was ever built; in
                    // both cases the loading layer stays up.
                    if (!active || editedModel == null) {
                        return;
                    }
                    CubaDumbService.runWhenSmart(project, () -> {
                        // The selection is read before activate so it can be restored on the
                        // rebuilt panel; for example, a row named "name" stays selected after the
                        // model is reloaded.
                        String selectedAttrName = entityPropertiesPanel.getSelectedAttrName();

                        entityPropertiesPanel.activate(editedModel, entityPsi.getPsiClass());

                        if (StringUtils.isNotBlank(selectedAttrName)) {
                            entityPropertiesPanel.selectAttribute(selectedAttrName);
                        }
                        loadingDecorator.stopLoading();
                    });
                })
                .submit(AppExecutorUtil.getAppExecutorService());
    }

    /**
     * True only when the file is valid and has PSI, and its document is either not loaded or has
     * no uncommitted changes, so panel commits never run while the document text is ahead of the
     * PSI.
     */
    private boolean isCommittedEditingFile() {
        if (editingFile == null || !editingFile.isValid()) {
            return false;
        }
        PsiFile psiFile = MetadataUtil.ra(() -> psiManager.findFile(editingFile));
        if (psiFile == null) {
            return false;
        }

        Document psiDocument = psiDocumentManager.getCachedDocument(psiFile);
        return (psiDocument == null || !psiDocumentManager.isUncommited(psiDocument));
    }

    /**
     * Commits the panel's edits into editedModel only when the panel is modified, the tab is
     * active, the project is initialized and the document is committed. If any check fails, the
     * edits stay pending for the next tick, and the method schedules itself again in every case.
     */
    private void commitIfModified() {
        if (entityPropertiesPanel != null && entityPropertiesPanel.isModified() && active
                && project.isInitialized() && isCommittedEditingFile()) {
            entityPropertiesPanel.commit(editedModel);
        }
        if (!commitAlarm.isDisposed()) {
            commitAlarm.addRequest(() -> ApplicationManager.getApplication()
                    .invokeLater(this::commitIfModified, ModalityState.NON_MODAL), 500);
        }
    }

    /**
     * PSI changes are ignored while no properties editor for this file is active or selected.
     */
    private void onExternalPsiChange() {
        if (!isEditorOpened()) {
            return;
        }

        reload();
    }

    /**
     * Deferred to the UI thread; it runs selectNotify, and with it activatePanel, once indexes are
     * ready, and then restores the row that was selected before.
     */
    final void reload() {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!editingFile.isValid() || entityPropertiesPanel == null) {
                return;
            }
            // The holder lets the later lambda read the name captured now.
            final AtomicReference<String> selectedName = new AtomicReference<>();

            //remember selected row
            selectedName.set(entityPropertiesPanel.getSelectedAttrName());

            CubaDumbService.runWhenSmart(project, () -> {
                EntityPropertiesEditor.this.selectNotify();

                // Restored right after selectNotify returns, because activatePanel's own restoring
                // happens later in its UI continuation.
                if (selectedName.get() != null) {
                    entityPropertiesPanel.selectAttribute(selectedName.get());
                }
            });


        });
    }

    /**
     * True when this editor is active, or when any selected editor of the same file is an
     * EntityPropertiesEditor, so another instance on the same file also counts.
     */
    final boolean isEditorOpened() {
        if (active) {
            return true;
        }

        return StreamEx.of(FileEditorManager.getInstance(project).getSelectedEditors())
                .filter(it -> Objects.equals(editingFile, it.getFile()))
                .anyMatch(it -> it instanceof EntityPropertiesEditor);
    }
}
