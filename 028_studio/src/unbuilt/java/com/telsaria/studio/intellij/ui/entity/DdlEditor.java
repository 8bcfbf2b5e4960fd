/*
 * Shows the generated database DDL for the entity class in the edited Java file, as an extra file
 * editor tab. Nothing is built at construction. Each time the tab is selected, selectNotify waits
 * for smart mode, resolves the file's first top-level class to an Entity and calls updatePanel.
 * updatePanel either fills the shared panel with a read-only SQL editor (setDdlCodeView) or with a
 * centred message label (setErrorStub). The current inner editor lives in ddlView, and each
 * rebuild or dispose releases it.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ConstraintScript;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.TempSqlVirtualFile;
import com.telsaria.studio.intellij.CubaDumbService;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DdlEditor extends UserDataHolderBase implements FileEditor {
    private static Logger log = Logger.getInstance(DdlEditor.class);
    /**
     * Fetched in the constructor but never read in this class.
     */
    private final StudioProject studioProject;

    /**
     * Root component returned to the platform; its single child is replaced on every refresh.
     */
    private JPanel panel;
    private Project project;
    private VirtualFile file;
    private TextEditorProvider provider;
    private final DdlGeneratorFactory ddlGeneratorFactory;
    /**
     * Inner SQL editor that is showing at the moment, or null while a message is shown or before
     * the first selection.
     */
    private PsiAwareTextEditorImpl ddlView;

    public DdlEditor(
            final Project project,
            final VirtualFile file,
            TextEditorProvider provider
    ) {
        this.project = project;
        this.file = file;
        this.provider = provider;

        this.ddlGeneratorFactory = DdlGeneratorFactory.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);

        this.panel = new JPanel(new BorderLayout());
    }

    @NotNull
    public JComponent getComponent() {
        return panel;
    }

    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @NotNull
    public String getName() {
        // The tab title comes from the same bundle key that names the temporary SQL file.
        return EntityResourceBundle.message("EntityDesignPage.ddl");
    }

    public void setState(@NotNull FileEditorState state) {
    }

    /**
     * The view is regenerated from the entity, so there is never anything to save.
     */
    public boolean isModified() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Regenerates on every selection, so the DDL follows edits made in the main editor since the
     * last visit. The work runs only once indexing is done, because the PSI and entity lookups
     * need a smart project.
     */
    public void selectNotify() {
        CubaDumbService.selectEditorTabWhenSmart(project, this, () -> {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            // This throws inside the deferred callback, outside updatePanel's try, so it is not
            // turned into a message label.
            if (psiFile == null) throw new IllegalArgumentException("psifile cannot be null");

            // Only the first top-level class is treated as the entity.
            PsiClass topLevelClass = ((PsiClassOwner) psiFile).getClasses()[0];
            Entity entity = EntityPsi.getInstance(topLevelClass);
            updatePanel(entity);
        });
    }

    public void deselectNotify() {
    }

    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Nullable
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    /**
     * Picks the first matching case in order. A subclass in a SINGLE_TABLE hierarchy gets DDL
     * before the embeddable, mapped superclass and DB view checks run. Entities outside the main
     * data store are rejected before anything else. Any exception from the helper or the generator
     * becomes an on-screen message instead of breaking the tab.
     */
    private void updatePanel(Entity entity) {
        Entity root = EntityDesignHelper.getHierarchyRoot(entity);

        try {
            if (!EntityDesignHelper.isEntityOfMainDataStore(entity)) {
                setErrorStub(EntityResourceBundle.message("EntityDdlPanel.notMainDataStore"));

            } else if (root != entity && root != null && root.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
                setDdlCodeView(entity);

            } else if (entity.isEmbeddable()) {
                setErrorStub(EntityResourceBundle.message("EntityDdlPanel.embeddableDdl"));

            } else if (entity.isMappedSuperclass()) {
                setErrorStub(EntityResourceBundle.message("EntityDdlPanel.mappedSuperclassDdl"));

            } else if (entity.isDbView()) {
                setErrorStub(EntityResourceBundle.message("EntityDdlPanel.dbView"));

            } else {
                setDdlCodeView(entity);

            }
        } catch (Exception e) {
            setErrorStub(e);
        }
    }

    @Override
    public void dispose() {
        // Releases the inner editor together with this one; with only message labels shown there
        // is nothing to release.
        if (ddlView != null)
            Disposer.dispose(ddlView);
    }

    /**
     * Builds one script: the table statement, then headed sections for constraints, indexes and
     * unique indexes. Each section is separated by blank lines and has one statement per line. An
     * empty section is left out entirely, so an entity with no constraints or indexes yields just
     * the table script.
     */
    private void setDdlCodeView(Entity entity) {
        DdlGenerator ddlGenerator = ddlGeneratorFactory.getDdlGenerator();

        StringBuilder sb = new StringBuilder(ddlGenerator.generateTable(entity));

        List<ConstraintScript> primaryScripts = ddlGenerator.generateConstraints(entity, false);
        if (!primaryScripts.isEmpty()) {
            sb.append("\n\n").append("-- constraints").append("\n\n");
            for (ConstraintScript constraint : primaryScripts) {
                sb.append(constraint.getCode()).append('\n');
            }
        }

        Collection<String> indexes = ddlGenerator.generateIndexes(entity);
        if (!indexes.isEmpty()) {
            sb.append("\n\n").append("-- indexes").append("\n\n");
            for (String index : indexes) {
                sb.append(index).append('\n');
            }
        }

        List<ConstraintScript> uniqueScripts = ddlGenerator.generateUniqueIndexes(entity);
        if (!uniqueScripts.isEmpty()) {
            sb.append("\n\n").append("-- unique indexes").append("\n\n");
            for (ConstraintScript constraint : uniqueScripts) {
                sb.append(constraint.getCode()).append('\n');
            }
        }

        TempSqlVirtualFile tempVFile = new TempSqlVirtualFile(EntityResourceBundle.message("EntityDesignPage.ddl"), sb.toString(), false);

        // The old inner editor is disposed before the new one replaces it, so repeated tab
        // selections do not pile up live editors.
        if (ddlView != null) {
            Disposer.dispose(ddlView);
            ddlView = null;
        }
        ddlView = new PsiAwareTextEditorImpl(project, tempVFile, provider);

        // Clears whatever the last refresh added, stub or editor, so the panel keeps one child.
        panel.removeAll();
        panel.add(ddlView.getComponent());
    }

    private void setErrorStub(String message) {
        panel.removeAll();
        panel.add(new JBLabel(message, SwingConstants.CENTER));
    }

    /**
     * Falls back to toString when the message is blank; for example a NullPointerException with no
     * message shows its class name. The full stack trace still goes to the log.
     */
    private void setErrorStub(Exception e) {
        String message = e.getMessage();
        if (StringUtils.isBlank(message)) {
            message = e.toString();
        }
        setErrorStub(message);

        log.warn("Exception when generate DB scripts", e);
    }

}
