/*
 * Visual layout designer tab for a screen XML file. It hosts a ScreenLayoutDesigner, whose
 * embedded Vaadin app renders the screen. On selection it builds a Screen model from the file in a
 * read action and activates the designer with it. On deselection it ends property editing and
 * clears the designer. A background timer keeps the Vaadin session from idling out, and dispose
 * stops that timer and closes the app.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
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
import com.intellij.openapi.project.DumbService;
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
     * Period of the keep-alive timer, in milliseconds: 60 * 1000 = 60000, so one minute.
     */
    private static final int TIMER_DAILY = 60 * 1000;

    private final VirtualFile editingFile;
    private final PsiManager psiManager;
    private final PsiDocumentManager psiDocumentManager;
    private final ScheduledFuture<?> timer;

    /**
     * Set by selectNotify and cleared by deselectNotify; a tab that is already active is not
     * re-activated.
     */
    protected boolean active = false;
    /**
     * Set on the first selectNotify, so that only the first selection always activates.
     */
    private boolean initialized = false;

    private Project project;
    private Screen screen;

    @NotNull
    private final ScreenLayoutDesigner editorPanel;

    private ScreenTextEditorWithPreview ownerFileEditor;

    public ScreenDesignerEditor(Project project, VirtualFile file) {
        this.project = project;

        this.editingFile = file;
        this.psiManager = PsiManager.getInstance(project);
        this.psiDocumentManager = PsiDocumentManager.getInstance(project);

        editorPanel = new ScreenLayoutDesigner(project, this, this);

        // The timer starts in the constructor, so it runs whether or not the tab is ever shown,
        // and only dispose cancels it.
        timer = createUiFocusTimer();
    }

    // Periodically focuses the designer UI so its session does not reach the server idle timeout
    private ScheduledFuture<?> createUiFocusTimer() {
        // Every 60 s, after a first 60 s delay, this checks the idle time. The check runs inside
        // the app's UI context through UiWrapper.run, and is skipped while the app or its session
        // is null.
        return JobScheduler.getScheduler().scheduleWithFixedDelay(() -> {
            MainUi app = editorPanel.getApp();
            if (app == null)
                return;

            UiWrapper.run(app, () -> {
                VaadinSession session = app.getSession();
                if (session == null)
                    return;

                long lastRequestTs = session.getLastRequestTimestamp();
                long lastRequestDiff = System.currentTimeMillis() - lastRequestTs;
                // The margin is 60000 + 60000 / 6 = 70000 ms. If the idle limit were 600000 ms,
                // focus fires once the last request is more than 530000 ms old, which is one tick
                // plus 10 s before the limit.
                if (lastRequestDiff > ServerManager.MAX_IDLE_TIME_MS - (TIMER_DAILY + (TIMER_DAILY / 6)))
                    app.focus();
            });
        }, TIMER_DAILY, TIMER_DAILY, TimeUnit.MILLISECONDS);
    }

    public Project getProject() {
        return project;
    }

    @Override
    public void dispose() {
        // Cancelling with true interrupts a run already in progress, so no focus call reaches an
        // app that is being closed.
        timer.cancel(true);
        MainUi app = editorPanel.getApp();
        if (app != null) {
            UiWrapper.run(app, app::close);
        }
    }

    protected void activatePanel(boolean clearSelection, boolean forceRefresh) {
        // Waits for indexing to finish, then reads the PSI under a read lock. The file is cast to
        // XmlFile, so the edited file must be XML.
        DumbService.getInstance(project).runWhenSmart(() -> ReadAction.run(() -> {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(editingFile);
            if (psiFile == null) {
                throw new IllegalArgumentException("psifile cannot be null");
            }
            ScreenItem screenItem = ScreenItem.fromFile((XmlFile) psiFile, true);
            screen = screenItem == null ? null : Screen.fromScreenItem(screenItem, null);

            // When no model can be built, the user gets a warning and listeners are told through
            // exceptionDuringActivating, and the designer keeps its old state.
            if (screen == null) {
                String errorMessage = "Could not create model screen by '" + psiFile.getVirtualFile().getPath() + "' file";
                CubaNotificationsManager.showNotification(errorMessage, NotificationType.WARNING, project);

                project.getMessageBus().syncPublisher(ScreenLayoutListener.TOPIC).exceptionDuringActivating(
                        editorPanel, new IllegalStateException(errorMessage));
                return;
            }

            // The designer is shown before activate only when its visual part is not yet active.
            if (!editorPanel.isVisualDesignerActivated()) {
                editorPanel.setVisible(true);
            }
            editorPanel.activate(screen, clearSelection, forceRefresh);
        }));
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
    public void setState(@NotNull FileEditorState state) {
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isValid() {
        return editingFile.isValid();
    }

    /**
     * The first selection always activates. Later ones re-activate only when the designer has no
     * screen, as after deselectNotify calls setScreen(null).
     */
    @Override
    public void selectNotify() {
        if (!active) {
            if (!initialized) {
                initialized = true;
                activatePanel(false, false);
            } else if (editorPanel.getScreen() == null) {
                activatePanel(false, false);
            }
        }
        this.active = true;
    }

    @Override
    public void deselectNotify() {
        // The finally block makes sure listeners hear of the deactivation and the screen is
        // cleared even if commit throws.
        try {
            commit();
        } finally {
            project.getMessageBus().syncPublisher(ScreenLayoutListener.TOPIC).designerDeactivated(editorPanel);

            editorPanel.setScreen(null);
            this.active = false;
        }
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {

    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {

    }

    /**
     * Ends any in-progress cell edit in the object inspector. It is skipped when the studio is
     * inactive, the project is not initialized, or the file's document has uncommitted changes.
     */
    public void commit() {
        if (!AppStudioUtils.isStudioActive() || !project.isInitialized() || !isCommittedEditingFile())
            return;

        ObjectInspector objectInspector = ObjectInspectorManager.getInstance(project).getDesignerComponent();
        if (objectInspector != null) {
            objectInspector.stopPropertiesCellEditingIfNeeded();
        }
    }

    private boolean isCommittedEditingFile() {
        if (editingFile == null || !editingFile.isValid()) {
            return false;
        }

        PsiFile psiFile = psiManager.findFile(editingFile);
        if (psiFile == null) {
            return false;
        }

        Document document = psiDocumentManager.getCachedDocument(psiFile);
        // A file with no cached document has no pending edits, so it counts as committed.
        return document == null || !psiDocumentManager.isUncommited(document);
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
}
