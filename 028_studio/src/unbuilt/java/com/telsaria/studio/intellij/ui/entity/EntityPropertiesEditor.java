/*
 * Hosts a properties panel as an extra editor tab for an entity source file and keeps it in step
 * with that file in both directions. Selecting the tab builds the entity model in a non-blocking
 * read action, then activates the panel on the UI thread once indexing is over, keeping the
 * selected attribute. A single-thread scheduler polls and writes panel edits back through commit,
 * but only while the tab is active and the file's document has no uncommitted text. Changes made
 * outside the panel reach onExternalPsiChange through the watch engine and rebuild the panel the
 * same way.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityPsiWatchEngine;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel.CubaActionButton;
import com.telsaria.studio.intellij.ui.entity.toppanel.AddAttributeAction;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.LoadingDecorator;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityPropertiesEditor extends UserDataHolderBase implements FileEditor {

    private final Project project;

    private final DumbService dumbService;

    /**
     * Built by activatePanel on a background read thread, then read by the UI callback and by
     * commits; it is null when the file has no class.
     */
    private EntityModel editedModel;
    private EntityPsi entityPsi;

    private LoadingDecorator loadingDecorator;

    private EntityPropertiesPanel entityPropertiesPanel;
    private VirtualFile editingFile;
    private PsiManager psiManager;
    private PsiDocumentManager psiDocumentManager;

    private EntityPsiWatchEngine entityPsiWatchEngine;
    private Runnable psiChangeListener;

    @SuppressWarnings("UnstableApiUsage")
    EditorNotifications editorNotifications;

    /**
     * Set by selectNotify and cleared by deselectNotify; volatile because the scheduler thread and
     * the background read action also read it to skip work for a hidden tab.
     */
    private volatile boolean active = false;

    private ScheduledExecutorService commitExecutorService;

    public EntityPropertiesEditor(Project project, VirtualFile file) {
        this.project = project;
        this.editingFile = file;

        this.psiManager = PsiManager.getInstance(project);
        this.psiDocumentManager = PsiDocumentManager.getInstance(project);

        this.entityPropertiesPanel = new EntityPropertiesPanel(project);
        this.entityPsiWatchEngine = EntityPsiWatchEngine.getInstance(project);
        this.dumbService = DumbService.getInstance(project);

        editorNotifications = EditorNotifications.getInstance(project);

        // Kept in a field so that dispose removes the same listener instance that was registered
        // here.
        psiChangeListener = this::onExternalPsiChange;
        entityPsiWatchEngine.addNonPropsEditorChangeListener(editingFile, psiChangeListener);

        // periodically pushes pending panel changes into the entity source
        commitExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Runs first with no delay, then 500 ms after each run ends; a run that threw would cancel
        // all later runs, which is why commitIfModified catches every Throwable.
        commitExecutorService.scheduleWithFixedDelay(this::commitIfModified, 0, 500, TimeUnit.MILLISECONDS);

        // The connection is tied to this editor as its Disposable, so the listener is dropped when
        // the editor is disposed.
        project.getMessageBus().connect(this)
                .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new MyFileEditorManagerListener(this));

        // The decorator covers the panel with a loading indicator after a 10 ms delay; loading
        // starts here and lasts until activatePanel finishes.
        this.loadingDecorator = new LoadingDecorator(entityPropertiesPanel, this, 10);
        loadingDecorator.startLoading(false);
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
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public final void selectNotify() {
        active = true;
        activatePanel();
    }

    @Override
    public void deselectNotify() {
        // Flushes the panel's pending edits, then commits synchronously while active is still
        // true, since commitIfModified does nothing once active is false.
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
    public void setState(@NotNull FileEditorState state) {
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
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
        // Removes the listener before the panel goes away; shutdown then stops further scheduled
        // commits but lets a running one finish.
        entityPsiWatchEngine.removeNonPropsEditorChangeListener(editingFile, psiChangeListener);

        entityPropertiesPanel.dispose();

        if (commitExecutorService != null) {
            commitExecutorService.shutdown();
        }
    }

    /**
     * Shows the loader, deactivates the panel, reads the model off the UI thread, then activates
     * the panel on the UI thread once indexing is over. Both stages return early if the tab was
     * deselected in the meantime, leaving the loader up until the next selectNotify.
     */
    private void activatePanel() {
        loadingDecorator.startLoading(false);

        PsiFile psiFile = psiManager.findFile(editingFile);
        if (psiFile == null) {
            // This check runs synchronously, so a file without PSI fails selectNotify itself
            // before any background work starts.
            throw new IllegalArgumentException("psifile cannot be null");
        }

        entityPropertiesPanel.deactivate();

        NonBlockingReadAction<Void> nonBlockingReadAction = ReadAction.nonBlocking(() -> {
            if (!active) {
                return null;
            }

            // 1.4.32's DumbService has no withAlternativeResolveEnabled: the model is built with
            // plain resolution.
            PsiClassOwner classOwner = (PsiClassOwner) psiFile;
            // With no classes editedModel stays null, and the UI stage then only stops the loader;
            // with several classes only the first one is used.
            if (classOwner.getClasses().length == 0) {
                editedModel = null;
                return null;
            }

            entityPsi = EntityPsi.getInstance(classOwner.getClasses()[0]);
            editedModel = entityPsi.getModel();
            return null;
        });

        nonBlockingReadAction.finishOnUiThread(ModalityState.any(), __ -> {
            if (!active) {
                return;
            }
            if (editedModel == null) {
                loadingDecorator.stopLoading();
                return;
            }

            // Waits for smart mode; the selected name is read inside the deferred task, so an
            // attribute selected as 'name' before reloading is selected again afterwards.
            dumbService.runWhenSmart(() -> {
                String name = entityPropertiesPanel.getSelectedAttrName();

                entityPropertiesPanel.activate(editedModel, entityPsi.getPsiClass());

                if (StringUtils.isNotBlank(name)) {
                    entityPropertiesPanel.selectAttribute(name);
                }

                loadingDecorator.stopLoading();
            });

        }).submit(AppExecutorUtil.getAppExecutorService());
    }

    /**
     * True only when the file is valid, has PSI, and its document is either not loaded or has no
     * uncommitted edits, so panel commits never write over typed text the PSI has not seen yet.
     */
    private boolean isCommittedEditingFile() {
        if (editingFile == null || !editingFile.isValid()) {
            return false;
        }

        PsiFile psiFile = MetadataUtil.ra(() -> psiManager.findFile(editingFile));
        if (psiFile == null) {
            return false;
        }

        Document document = psiDocumentManager.getCachedDocument(psiFile);
        return document == null || !psiDocumentManager.isUncommited(document);
    }

    /**
     * Runs on the scheduler thread and from deselectNotify; all conditions must hold, and the
     * cheap ones are checked before isCommittedEditingFile looks up PSI.
     */
    private void commitIfModified() {
        try {
            if (entityPropertiesPanel != null
                    && entityPropertiesPanel.isModified()
                    && active
                    && project.isInitialized()
                    && isCommittedEditingFile()) {

                entityPropertiesPanel.commit(editedModel);
            }
        } catch (Throwable t) {
            // Failures are reported to the user instead of propagating, which keeps the scheduled
            // task running for the next round.
            CubaNotificationsManager.error(null, "Entity commit error. See log for details.", t, project);
        }
    }

    /**
     * Reacts to PSI changes of this file made outside the panel: on the UI thread, once indexing
     * ends, it reruns selectNotify and then reselects the attribute that was selected before the
     * change.
     */
    private void onExternalPsiChange() {
        if (!isEditorOpened()) {
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            if (entityPropertiesPanel == null) {
                return;
            }

            // Captured before selectNotify rebuilds the panel, because activatePanel deactivates
            // the panel first.
            AtomicReference<String> selectedName = new AtomicReference<>();
            selectedName.set(entityPropertiesPanel.getSelectedAttrName());

            DumbService.getInstance(project).runWhenSmart(() -> {
                selectNotify();

                if (selectedName.get() != null) {
                    entityPropertiesPanel.selectAttribute(selectedName.get());
                }
            });
        });
    }

    /**
     * Checks active first; otherwise asks the editor manager whether any selected editor for this
     * file is a properties editor, which may be another instance.
     */
    private boolean isEditorOpened() {
        if (active) {
            return true;
        }

        return StreamEx.of(FileEditorManager.getInstance(project).getSelectedEditors())
                .filter(editor -> Objects.equals(editingFile, editor.getFile()))
                .anyMatch(editor -> editor instanceof EntityPropertiesEditor);
    }

    /**
     * Updates the notification panel above editors when the user switches between tabs of the same
     * file.
     */
    private static class MyFileEditorManagerListener implements FileEditorManagerListener {

        final private EntityPropertiesEditor editor;

        MyFileEditorManagerListener(EntityPropertiesEditor editor) {
            this.editor = editor;
        }

        @Override
        public void selectionChanged(@NotNull FileEditorManagerEvent event) {
            VirtualFile oldFile = event.getOldFile();
            VirtualFile newFile = event.getNewFile();
            // Only a switch within one file, such as from the properties tab to the text tab, goes
            // on; moving to a different file returns here.
            if (!Comparing.equal(oldFile, newFile)) {
                return;
            }

            FileEditor newEditor = event.getNewEditor();
            if (newEditor == null) {
                return;
            }

            EditorNotificationPanel panel = newEditor.getUserData(EntityEditorNotificationProvider.KEY);
            // Without a panel it only asks for a notification refresh of the file; panel is still
            // null, so the instanceof check below returns.
            if (panel == null && newFile != null) {
                editor.editorNotifications.updateNotifications(newFile);
            }

            if (!(panel instanceof CubaEditorNotificationPanel)) {
                return;
            }

            CubaActionButton button = ((CubaEditorNotificationPanel) panel)
                    .findActionBtnById(AddAttributeAction.CAPTION);

            if (button != null) {
                // The add-attribute button is shown only on the text editor tab, and only when
                // AppStudioUtils.b() is true.
                button.setVisible(AppStudioUtils.b() && (newEditor instanceof PsiAwareTextEditorImpl));
            }
        }
    }
}
