/*
 * Presents a screen descriptor XML file as a visual layout designer inside the IDE, implementing
 * FileEditor around a ScreenLayoutDesigner panel. When the editor is selected, the descriptor's
 * PSI is parsed into a Screen under a read action and loaded into the panel. When it is
 * deselected, the panel's edits are written back into that Screen and the descriptor is
 * reformatted, but only while the editor is active and the file's document has no uncommitted text
 * changes. A background task runs every minute to keep the panel's Vaadin session alive, and
 * dispose cancels that task and closes the app. A message bus listener toggles the preview button
 * on notification panels when the user switches between editors of the same file.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.server.ServerManager;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.concurrency.JobScheduler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.intellij.util.messages.MessageBusConnection;
import com.vaadin.server.VaadinSession;

import java.beans.PropertyChangeListener;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenDesignerEditor extends UserDataHolderBase implements FileEditor {
    private final VirtualFile editingFile;
    private final PsiManager psiManager;
    private final PsiDocumentManager psiDocumentManager;
    /**
     * Keep-alive task started in the constructor; dispose cancels it so it does not outlive the
     * editor.
     */
    private final ScheduledFuture<?> timer;

    /**
     * True between selectNotify and deselectNotify; commit() writes nothing while it is false.
     */
    protected boolean active = false;
    /**
     * Set once, on the first selection after the project is initialized.
     */
    private boolean initialized = false;
    private Project project;

    /**
     * Parsed model of the descriptor, set by activatePanel and read by commit and reActivate; null
     * until the first activation.
     */
    private Screen screen;
    private ScreenLayoutDesigner editorPanel;
    // the split editor that shows this designer as its preview
    private ScreenTextEditorWithPreview ownerFileEditor;
    /**
     * Used by the selection listener to rebuild notification panels for the file.
     */
    EditorNotifications editorNotifications;


    public ScreenDesignerEditor(Project project, VirtualFile file) {
        this.project = project;
        this.editingFile = file;

        psiManager = PsiManager.getInstance(project);
        psiDocumentManager = PsiDocumentManager.getInstance(project);
        editorPanel = new ScreenLayoutDesigner(project, false);

        editorNotifications = EditorNotifications.getInstance(project);

        // subscribe for editor selection changes
        MessageBusConnection messageBusConnection = project.getMessageBus().connect(this);
        // Connecting with this editor as the parent disposable ends the subscription when the
        // editor is disposed.
        messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new MyFileEditorManagerListener());

        // keep the app session from expiring while the editor is open
        int period = 1000 * 60 * 1;  // every minute
        // Fixed delay with a one-minute initial delay, so the first check runs a minute after
        // opening; a run does nothing while the panel has no app or the app has no session.
        timer = JobScheduler.getScheduler().scheduleWithFixedDelay(() -> {
            MainUi app = editorPanel.getApp();
            if (app == null) {
                return;
            }

            UiWrapper.run(app, () -> {
                VaadinSession session = app.getSession();
                if (session == null) {
                    return;
                }

                long lastRequestTimestamp = session.getLastRequestTimestamp();
                // Checks run a minute apart, so waiting for the full idle limit could let the
                // session expire between two checks. Subtracting one period plus 10 s makes focus
                // fire at a check that still falls before expiry: with an idle limit of L ms,
                // focus fires once idle time exceeds L − 70 000 ms.
                long threshold = ServerManager.MAX_IDLE_TIME_MS - (period + 10000);
                if (System.currentTimeMillis() - lastRequestTimestamp > threshold) {
                    app.focus();
                }
            });
        }, period, period, TimeUnit.MILLISECONDS);
    }

    public Project getProject() {
        return project;
    }

    @Override
    public void dispose() {
        // Passing true interrupts a keep-alive run that is already in progress.
        timer.cancel(true);

        MainUi app = editorPanel.getApp();
        // The app is absent if the panel never started one; like the timer, the close is passed to
        // UiWrapper.run with the app.
        if (app != null) {
            UiWrapper.run(app, app::close);
        }
    }

    /**
     * Re-reads the descriptor on every call, so text edits made while the designer was hidden
     * reach the panel. Throws if the file has no PSI or cannot be parsed into a Screen; the
     * XmlFile cast relies on the XML check done in isScreenLayoutFile.
     */
    protected void activatePanel(ScreenLayoutDesigner panel) {
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        ApplicationManager.getApplication().runReadAction(() -> {
            PsiManager psiManager = PsiManager.getInstance(project);
            PsiFile psiFile = psiManager.findFile(editingFile);
            if (psiFile == null) {
                throw new IllegalArgumentException("psifile cannot be null");
            }

            screen = Screen.fromDescriptor((XmlFile) psiFile);
            if (screen == null) {
                throw new IllegalStateException("Could not create screen");
            }

            panel.activateWithSavedState(screen);
        });
    }

    @NotNull
    @Override
    public ScreenLayoutDesigner getComponent() {
        return editorPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @NotNull
    @Override
    public String getName() {
        return EditorType.SCREEN_DESIGNER.getName();
    }

    @Override
    public void setState(@NotNull FileEditorState state) {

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
    public void selectNotify() {
        // Before the project is initialized nothing loads and active stays false, so a later
        // selection still activates the panel.
        if (!project.isInitialized()) {
            return;
        }
        // Activates only on a transition from inactive, so repeated selectNotify calls without a
        // deselect in between do not reload the descriptor.
        if (!active) {
            if (!initialized) {
                initialized = true;
                activatePanel(editorPanel);
            } else {
                if (editorPanel != null) {
                    activatePanel(editorPanel);
                }
            }
        }
        active = true;
    }

    @Override
    public void deselectNotify() {
        try {
            // commit runs before active is cleared because commit() does nothing unless
            // isActive(); the finally block clears the flag even if the write-back throws.
            commit();
        } finally {
            active = false;
        }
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

    public void commit() {
        // Writes back only while selected and only if the descriptor's document has no pending
        // text edits, so designer changes are not applied over text not yet committed to PSI.
        if ((editorPanel != null) && isActive() && project.isInitialized() && isCommittedEditingFile()) {
            commit(editorPanel);
        }
    }

    protected void commit(ScreenLayoutDesigner panel) {
        // Reformats the descriptor only when panel.commit reports true for the screen and the
        // screen still has a descriptor.
        if (panel.commit(screen)) {
            XmlFile screenDescriptor = screen.getDescriptor();
            if (screenDescriptor != null) {
                ReformatCodeProcessor codeProcessor = new ReformatCodeProcessor(project, screenDescriptor, null, false);
                codeProcessor.run();
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Counts as committed when no document is cached for the file, since then no edits can be
     * pending, or when the cached document is committed; returns false if the file or its PSI is
     * missing.
     */
    private boolean isCommittedEditingFile() {
        if (editingFile == null) {
            return false;
        }
        PsiFile psiFile = psiManager.findFile(editingFile);
        if (psiFile == null) {
            return false;
        }
        Document document = psiDocumentManager.getCachedDocument(psiFile);

        return document == null || !psiDocumentManager.isUncommited(document);
    }

    /**
     * Re-activates the editor panel with the current screen.
     */
    @SuppressWarnings("unused")
    public void reActivate() {
        // Unlike activatePanel, this reuses the already parsed screen without re-reading the file,
        // and does nothing before the first activation.
        if (editorPanel != null && screen != null) {
            editorPanel.activateWithSavedState(screen);
        }
    }

    @Nullable
    @Override
    public VirtualFile getFile() {
        return editingFile;
    }

    public void setOwnerFileEditor(ScreenTextEditorWithPreview editor) {
        this.ownerFileEditor = editor;
    }

    public ScreenTextEditorWithPreview getOwnerFileEditor() {
        return ownerFileEditor;
    }

    /**
     * Adjusts the preview button on the notification panel when the selected editor changes within
     * one file.
     */
    private class MyFileEditorManagerListener implements FileEditorManagerListener {

        @Override
        public void selectionChanged(@NotNull FileEditorManagerEvent event) {
            VirtualFile oldFile = event.getOldFile();
            VirtualFile newFile = event.getNewFile();
            // Only switches between editors of the same file are handled; a switch to a different
            // file is ignored.
            if (!Comparing.equal(oldFile, newFile)) {
                return;
            }

            FileEditor newEditor = event.getNewEditor();
            if (newEditor == null) {
                return;
            }

            // The notification panel is kept in the editor's user data under the provider's key.
            // When it is absent, notifications are rebuilt for the file, and this call then stops
            // at the instanceof check because panel is still null.
            EditorNotificationPanel panel = newEditor.getUserData(ScreenDescriptorNotificationProvider.KEY);
            if (panel == null && newFile != null) {
                editorNotifications.updateNotifications(newFile);
            }

            if (!(panel instanceof CubaEditorNotificationPanel)) {
                return;
            }
            CubaEditorNotificationPanel.CubaActionButton btn = (CubaEditorNotificationPanel.CubaActionButton) ((CubaEditorNotificationPanel) panel)
                    .findActionBtnById(ScreenDescriptorNotificationProvider.PreviewAction.CAPTION);
            if (btn != null) {
                // The preview button stays visible only when the newly selected editor is a
                // PsiAwareTextEditorImpl.
                btn.setVisible(newEditor instanceof PsiAwareTextEditorImpl);
            }
        }
    }
}
