/*
 * Provides the visual screen designer tab as a FileEditor around a ScreenLayoutDesigner panel for
 * one descriptor file. On selection it builds a Screen model from the file's XML under a read
 * action and activates the panel with it, reporting a failed parse through a notification and the
 * ScreenLayoutListener topic. On deselection it commits pending inspector edits, publishes
 * designerDeactivated and clears the panel's screen. A timer started in the constructor keeps the
 * panel's Vaadin session from going idle; dispose cancels it and closes the UI.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutListener;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ObjectInspectorManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.server.ServerManager;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.concurrency.JobScheduler;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.vaadin.server.VaadinSession;

import java.beans.PropertyChangeListener;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenDesignerEditor extends UserDataHolderBase implements FileEditor {

    /**
     * 60,000 ms, one minute, used as both the initial delay and the period of the focus timer.
     */
    private static final int TIMER_DAILY = 1 * 60 * 1000;

    private final VirtualFile editingFile;
    private final PsiManager psiManager;
    private final PsiDocumentManager psiDocumentManager;
    private final ScheduledFuture<?> timer;

    /**
     * True between selectNotify and deselectNotify, so repeated selects don't reactivate the
     * panel.
     */
    protected boolean active = false;
    /**
     * Set on the first activation attempt, even if building the model then fails.
     */
    private boolean initialized = false;
    private Project project;
    private Screen screen;
    private final @NotNull ScreenLayoutDesigner editorPanel;
    private ScreenTextEditorWithPreview ownerFileEditor;

    public ScreenDesignerEditor(Project project, VirtualFile file) {
        this.project = project;
        this.editingFile = file;
        this.psiManager = PsiManager.getInstance(project);
        this.psiDocumentManager = PsiDocumentManager.getInstance(project);
        editorPanel = new ScreenLayoutDesigner(project, this, this);
        // The timer runs from construction until dispose, whether or not the tab is ever shown.
        this.timer = createUiFocusTimer();
    }

    private ScheduledFuture<?> createUiFocusTimer() {
        // Periodically focuses the UI when its session is close to the idle timeout

        return JobScheduler.getScheduler().scheduleWithFixedDelay(() -> {
            MainUi app = editorPanel.getApp();
            // Skips the run while the panel has no UI.
            if (app == null) {
                return;
            }

            UiWrapper.run(app, () -> {
                VaadinSession session = app.getSession();
                if (session == null) {
                    return;
                }

                long lastRequestTimestamp = session.getLastRequestTimestamp();
                // Focuses when idle time exceeds MAX_IDLE_TIME_MS minus 70 s, the 60 s period plus
                // a 10 s margin: a session just below that at one tick is still 10 s short of the
                // limit at the next.
                if ((System.currentTimeMillis() - lastRequestTimestamp) > (ServerManager.MAX_IDLE_TIME_MS - TIMER_DAILY - 10_000)) {
                    app.focus();
                }
            });
        }, TIMER_DAILY, TIMER_DAILY, TimeUnit.MILLISECONDS);
    }

    public Project getProject() {
        return project;
    }

    @Override
    public void dispose() {
        // Cancelling first, with interruption, keeps a timer run from working on the UI while it
        // is being closed.
        timer.cancel(true);
        MainUi app = editorPanel.getApp();
        if (app != null) {
            // The close goes through UiWrapper, like the timer's access to the app.
            UiWrapper.run(app, app::close);
        }
    }

    /**
     * Rebuilds the screen field from the file each time and passes both flags straight to the
     * panel's activate. The cast relies on the file being XML, the only type the provider accepts.
     */
    protected void activatePanel(boolean forceChangeStylesFile, boolean cutStyles) {
        ReadAction.run(() -> {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(editingFile);
            if (psiFile == null)
                throw new IllegalArgumentException("psifile cannot be null");
            screen = Screen.fromDescriptor((XmlFile) psiFile);

            // On a failed parse the panel is not activated; the warning and the published
            // exception are the only result, and the screen field stays null.
            if (screen == null) {
                String errorMess = "Could not create model screen by '" + psiFile.getVirtualFile().getPath() + "' file";
                CubaNotificationsManager.showNotification(errorMess, NotificationType.WARNING, project);

                ScreenLayoutListener messageDispatcher = project.getMessageBus().syncPublisher(ScreenLayoutListener.TOPIC);
                messageDispatcher.exceptionDuringActivating(editorPanel, new IllegalStateException(errorMess));
                return;
            }

            editorPanel.activate(screen, forceChangeStylesFile, cutStyles);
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
        return editorPanel;
    }

    @NotNull
    @Override
    public String getName() {
        return EditorType.SCREEN_DESIGNER.getName();
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) {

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
        // Does nothing until the project is initialized and parsed; active then stays false, so a
        // later select retries.
        if (!project.isInitialized() || !StudioProject.isCubaProjectParsed(project)) {
            return;
        }

        if (!active) {
            // Activation runs on the first select and again whenever the panel has no screen,
            // which deselectNotify leaves behind.
            if (!initialized) {
                initialized = true;
                activatePanel(false, false);
            } else if (editorPanel.getScreen() == null) {
                activatePanel(false, false);
            }
        }

        active = true;
    }

    @Override
    public void deselectNotify() {
        // The finally block publishes deactivation and clears state even when commit throws.
        try {
            commit();
        } finally {
            ScreenLayoutListener messageDispatcher = project.getMessageBus().syncPublisher(ScreenLayoutListener.TOPIC);
            messageDispatcher.designerDeactivated(editorPanel);
            editorPanel.setScreen(null);
            active = false;
        }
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

    public void commit() {
        // Skips the commit when AppStudioUtils.b() is false, the project isn't initialized, or the
        // file's document has uncommitted changes.
        if (!AppStudioUtils.b() || !project.isInitialized() || !isCommittedEditingFile()) {
            return;
        }

        ObjectInspector objectInspector = ObjectInspectorManager.getInstance(project).getDesignerComponent();
        if (objectInspector != null) {
            // Ends any open property cell edit in the object inspector, if the inspector exists.
            objectInspector.stopPropertiesCellEditingIfNeeded();
        }
    }

    private boolean isCommittedEditingFile() {
        if (editingFile == null)
            return false;

        PsiFile psiFile = psiManager.findFile(editingFile);
        if (psiFile == null)
            return false;

        Document document = psiDocumentManager.getCachedDocument(psiFile);
        // A file with no cached document has nothing uncommitted, so it counts as committed; a
        // missing file or PSI counts as not committed.
        return document == null || !psiDocumentManager.isUncommited(document);
    }

    @Nullable
    @Override
    public VirtualFile getFile() {
        return editingFile;
    }

    /**
     * Set by ScreenDesignerProvider right after both editors are created.
     */
    public void setOwnerFileEditor(ScreenTextEditorWithPreview ownerFileEditor) {
        this.ownerFileEditor = ownerFileEditor;
    }

    public ScreenTextEditorWithPreview getOwnerFileEditor() {
        return ownerFileEditor;
    }
}
