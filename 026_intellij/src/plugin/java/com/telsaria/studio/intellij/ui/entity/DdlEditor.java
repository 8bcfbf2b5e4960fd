/*
 * Provides an editor tab that shows the SQL DDL generated for the entity class in a file, or a
 * centered message explaining why no script can be shown. The work starts in selectNotify: once
 * the tab is selected, the file's first class is wrapped as an entity and updatePanel chooses
 * between a message and a script. setDdlCodeView asks a store-specific DdlGenerator for table,
 * constraint, index and unique index scripts, joins them into one text, and hosts that text in a
 * text editor over a temporary SQL file. The single panel is reused, and its content is replaced
 * on each selection.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ConstraintScript;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.RdbmsStore;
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DdlEditor extends UserDataHolderBase implements FileEditor {

    private static Logger log = Logger.getInstance(DdlEditor.class);

    /**
     * The only component handed to the platform; its child is swapped between a DDL editor and a
     * message label, so the platform keeps one stable reference.
     */
    private JPanel panel;
    private Project project;
    private VirtualFile file;
    private final DdlGeneratorFactory ddlGeneratorFactory;
    /**
     * Null until a script has been shown; it holds the embedded text editor, which is disposed
     * before it is replaced and again in dispose().
     */
    private PsiAwareTextEditorImpl ddlView;

    public DdlEditor(Project project, VirtualFile file) {
        this.project = project;
        this.file = file;
        ddlGeneratorFactory = DdlGeneratorFactory.getInstance(project);
        panel = new JPanel(new BorderLayout());
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @NotNull
    @Override
    public String getName() {
        return EntityResourceBundle.message("EntityDesignPage.ddl");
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
        // The script is regenerated on every selection, so it reflects the entity's current state
        // each time the tab is opened. This assumes the PSI is a PsiClassOwner with at least one
        // class; the provider accepts only files whose PSI is a PsiClassOwner holding an entity
        // class, and the first class in the file is the one rendered.
        CubaDumbService.selectEditorTabWhenSmart(project, this, () -> {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (psiFile == null) {
                throw new IllegalArgumentException("psifile cannot be null");
            }
            EntityPsi entityPsi = EntityPsi.getInstance(((PsiClassOwner) psiFile).getClasses()[0]);
            updatePanel(entityPsi);
        });
    }

    @Override
    public void deselectNotify() {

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

    @Nullable
    @Override
    public VirtualFile getFile() {
        return file;
    }

    private void updatePanel(Entity entity) {
        // The hierarchy root decides the single-table case below; it is compared by identity, so
        // an entity that is its own root goes through the normal checks.
        Entity rootEntity = EntityDesignHelper.getHierarchyRoot(entity);
        try {
            DataStore dataStore = entity.getDataStore();
            // Checks run in order and the first match wins: non-persistent or without a store,
            // then a non-relational store, then a store whose DDL generation type is NO.
            if (entity.isNonPersistent() || dataStore == null) {
                setErrorStub(EntityResourceBundle.message("EntityDdlPanel.notPersistentDdl"));
            } else if (!(dataStore instanceof RdbmsStore)) {
                setErrorStub(EntityResourceBundle.message("EntityDdlPanel.notRdbmsStore", dataStore.getName()));
            } else if (((RdbmsStore) dataStore).getGenerateDdlType() == RdbmsStore.GenerateDdlType.NO) {
                setErrorStub(EntityResourceBundle.message("EntityDdlPanel.notMainDataStore", dataStore.getName()));
            } else {
                // A subclass that shares its root's table under SINGLE_TABLE inheritance gets its
                // script directly and skips the embeddable, mapped superclass and view checks.
                // Example: Child extends Root and Root is SINGLE_TABLE, so rootEntity is Root,
                // differs from Child, and Child's DDL is generated.
                if (rootEntity != entity && rootEntity != null && rootEntity.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
                    setDdlCodeView((RdbmsStore) dataStore, entity);
                } else {
                    if (entity.isEmbeddable()) {
                        setErrorStub(EntityResourceBundle.message("EntityDdlPanel.embeddableDdl"));
                    } else if (entity.isMappedSuperclass()) {
                        setErrorStub(EntityResourceBundle.message("EntityDdlPanel.mappedSuperclassDdl"));
                    } else if (entity.isDbView()) {
                        setErrorStub(EntityResourceBundle.message("EntityDdlPanel.dbView"));
                    } else {
                        setDdlCodeView((RdbmsStore) dataStore, entity);
                    }
                }
            }

        } catch (Exception e) {
            setErrorStub(e);
        }
    }

    @Override
    public void dispose() {
        // ddlView is null if only messages were ever shown, so in that case there is nothing to
        // release.
        if (ddlView != null) {
            Disposer.dispose(ddlView);
        }
    }

    private void setDdlCodeView(RdbmsStore dataStore, Entity entity) {
        DdlGenerator ddlGenerator = ddlGeneratorFactory.getDdlGenerator(dataStore);

        // Script order is table, then constraints, indexes and unique indexes; each section is
        // added only when non-empty and is introduced by an SQL comment header.
        StringBuilder code = new StringBuilder(ddlGenerator.generateTable(entity));

        final List<ConstraintScript> constraintScripts = ddlGenerator.generateConstraints(entity, false);
        if (!constraintScripts.isEmpty()) {
            // With one constraint, the text becomes the table script, a blank line, the header, a
            // blank line, then the constraint code followed by a newline.
            code.append("\n\n").append("-- constraints").append("\n\n");
            for (ConstraintScript constraintScript : constraintScripts) {
                code.append(constraintScript.getCode()).append('\n');
            }
        }

        final Collection<String> indexScripts = ddlGenerator.generateIndexes(entity, false);
        if (!indexScripts.isEmpty()) {
            code.append("\n\n").append("-- indexes").append("\n\n");
            for (String indexScript : indexScripts) {
                code.append(indexScript).append('\n');
            }
        }

        final List<ConstraintScript> uniqueIndexScripts = ddlGenerator.generateUniqueIndexes(entity);
        if (!uniqueIndexScripts.isEmpty()) {
            code.append("\n\n").append("-- unique indexes").append("\n\n");
            for (ConstraintScript indexScript : uniqueIndexScripts) {
                code.append(indexScript.getCode()).append('\n');
            }
        }

        // The joined script is wrapped in a temporary SQL file named like the tab so that it can
        // be opened in a text editor like any file.
        TempSqlVirtualFile tempSqlVirtualFile = new TempSqlVirtualFile(EntityResourceBundle.message("EntityDesignPage.ddl"), code.toString(), false);
        // The previous editor is disposed before it is replaced; otherwise each reselection would
        // leave an undisposed editor behind.
        if (ddlView != null) {
            Disposer.dispose(ddlView);
        }
        ddlView = new PsiAwareTextEditorImpl(project, tempSqlVirtualFile, TextEditorProvider.getInstance());

        // Added without a constraint, the component goes to the BorderLayout center and fills the
        // panel.
        panel.removeAll();
        panel.add(ddlView.getComponent());
    }

    private void setErrorStub(String text) {
        panel.removeAll();
        // The message is centered horizontally in a label that replaces whatever the panel held
        // before.
        JBLabel label = new JBLabel(text, SwingConstants.CENTER);
        panel.add(label);
    }

    private void setErrorStub(Exception e) {
        String message = e.getMessage();
        // Falls back to toString when the message is null or blank; for example, a
        // NullPointerException with no message shows its class name.
        if (StringUtils.isBlank(message)) {
            message = e.toString();
        }
        setErrorStub(message);
        log.warn("Exception when generate DB scripts", e);
    }
}
