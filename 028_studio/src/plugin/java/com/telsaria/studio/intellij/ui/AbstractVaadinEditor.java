/*
 * Hosts a browser-rendered Vaadin editor panel inside an IDE file editor tab. On the first
 * selection it creates the embedded browser, and loads the editor asynchronously. The load
 * callback stores the panel and activates it. Later selections reactivate the stored panel and
 * replace the browser if it was disposed. commit writes panel state back through the subclass, but
 * only when the panel exists, the tab is active, the project is initialized and the file's
 * document has no uncommitted PSI changes. All panel calls go through trySynchronously so they run
 * under the Vaadin UI lock. Subclasses supply the editor type, activation and commit logic.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.ui.browser.WebBrowser;
import com.telsaria.studio.ui.EditorPanel;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.vaadin.ui.UI;
import com.vaadin.ui.UIDetachedException;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractVaadinEditor<T extends EditorPanel> extends UserDataHolderBase implements
        VaadinFileEditor, FileEditor {
    /**
     * The single Swing root given to the IDE; browsers are swapped in and out of its center slot.
     */
    private final JPanel myPanel = new JPanel(new BorderLayout());

    private final Project project;
    protected VirtualFile editingFile;
    protected final PsiManager psiManager;
    protected final PsiDocumentManager psiDocumentManager;
    /**
     * Null until the first selection or a call to recreateBrowser.
     */
    protected WebBrowser browser;
    public T editorPanel;
    /**
     * Set before the load callback fires, so selections that arrive before the panel is ready do
     * not start a second load; until then editorPanel stays null.
     */
    private boolean initialized = false;
    /**
     * Cleared in deselectNotify; commit does nothing while it is false.
     */
    protected boolean active = false;

    protected AbstractVaadinEditor(Project project, VirtualFile virtualFile) {
        this.project = project;
        this.editingFile = virtualFile;
        this.psiManager = PsiManager.getInstance(project);
        this.psiDocumentManager = PsiDocumentManager.getInstance(project);

        VaadinFileEditor.subscribe(project, this, this);
    }

    @Override
    public final void selectNotify() {
        commit();
        active = true;

        if (browser == null) {
            createBrowser();
        }
        // A browser whose JxBrowser was disposed is removed from the panel, disposed and replaced,
        // so the tab does not keep a dead view.
        if (browser.isJxBrowserDisposed()) {
            myPanel.remove(browser);
            browser.dispose();
            createBrowser();
        }

        if (!initialized) {
            initialized = true;

            browser.loadEditor(project, getEditorType(), editorPanel -> {
                // The loader passes a plain EditorPanel, so it is cast to this editor's panel type
                // without a check.
                this.editorPanel = (T) editorPanel;

                trySynchronously(() -> activatePanel(this.editorPanel));
            });
            // Returning here leaves activation to the callback, so the panel is not activated
            // twice on the first selection.
            return;
        }
        if (editorPanel != null) {
            trySynchronously(() -> activatePanel(this.editorPanel));
        }
    }

    public void recreateBrowser() {
        if (browser != null) {
            myPanel.remove(browser);
            browser.dispose();
        }
        createBrowser();
        // Unlike selectNotify, this path reloads the new browser explicitly.
        browser.reload();
    }

    private void createBrowser() {
        browser = new WebBrowser(project, this);

        myPanel.add(browser, BorderLayout.CENTER);
    }

    @Override
    public void deselectNotify() {
        try {
            commit();
        } finally {
            active = false;
        }
    }

    @Override
    public void commit() {
        if (editorPanel == null) {
            return;
        }

        if (!isActive())
            return;
        if (!project.isInitialized())
            return;

        // Commits are held back while the document has changes not yet committed to PSI, so the
        // panel only writes when the two agree.
        if (!isCommittedEditingFile()) {
            return;
        }

        trySynchronously(() -> commit(this.editorPanel));
    }

    private boolean isCommittedEditingFile() {
        if (editingFile == null)
            return false;

        PsiFile psiFile = psiManager.findFile(editingFile);
        if (psiFile == null)
            return false;

        Document cachedDocument = psiDocumentManager.getCachedDocument(psiFile);
        // A file with no cached document counts as committed.
        return cachedDocument == null || !psiDocumentManager.isUncommited(cachedDocument);
    }

    /**
     * Runs r while holding the Vaadin session lock and returns false instead of throwing when the
     * UI is already detached; callers here ignore the result.
     */
    protected boolean trySynchronously(Runnable r) {
        try {
            editorPanel.getUI().accessSynchronously(r);
            return true;
        } catch (UIDetachedException e) {
            //OK; sometimes accessSynchronously can be invoked when the component was already detached
            return false;
        }
    }

    protected abstract void commit(T editorPanel);

    @NotNull
    @Override
    public JComponent getComponent() {
        return myPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @NotNull
    @Override
    public String getName() {
        // The tab title comes from the subclass's editor type.
        return getEditorType().getName();
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) {
    }

    @Override
    public boolean isModified() {
        // Always unmodified and valid; state lives in the panel and reaches the file only through
        // commit.
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
    }

    @Override
    @Nullable
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void dispose() {
    }

    protected abstract void activatePanel(T editorPanel);

    protected abstract EditorType getEditorType();
}
