/*
 * Provides an editor tab that shows the indexes and unique constraints of an entity class and
 * writes edits straight back into its source. readEntity copies the entity PSI into entityModel
 * and loads the table. It sets suppressDataChangedListener for the duration, so that load is not
 * mistaken for a user edit. User edits reach writeEntity from two places: the table model
 * listener, when rows or flags change, and the attribute panel, when the selected index's columns
 * change. writeEntity rebuilds the model's index and constraint lists and commits the table
 * annotation inside a write command. Changes to the file from elsewhere rerun readEntity through
 * the watch engine only while the tab is active. Activating the tab also reruns it.
 */
package com.telsaria.studio.intellij.ui.entity.indexes;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.EntityPsiWatchEngine;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.CubaDumbService;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.entity.AttributesSelectionPanel;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.TableModelEvent;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represent Indexes plugin tab in Entity editor window
 */
public class IndexesEditor extends UserDataHolderBase implements FileEditor {
    private final Project project;
    private final StudioProject studioProject;
    private final PsiFile psiFile;
    private final VirtualFile vFile;
    private final EntityPsi entityPsi;

    /**
     * Watches the entity file for changes made outside this editor
     */
    private EntityPsiWatchEngine entityPsiWatchEngine;
    /**
     * Entity model object for data read/write
     */
    private EntityModel entityModel;
    /**
     * Writes the table annotation back into the entity class
     */
    private EntityParser entityParser;
    /**
     * Callback for changes of the edited file made outside this editor
     */
    private Runnable psiChangeListener;
    /**
     * Flag that indicates if the plugin tab is currently active (selected)
     */
    private boolean editorIsActive;
    /**
     * Flag that indicates if "Unique" checkboxes are enabled for every index.
     * True for every entity except JOINED subclasses of entities with SoftDelete.
     */
    private boolean uniqueEnabled;
    /**
     * Flag that suppresses the TableModelListener while table data is being set programmatically
     */
    private boolean suppressDataChangedListener;

    private JPanel rootPanel;
    private JPanel decoratedIndexesTable;
    private AttributesSelectionPanel attributesSelection;

    IndexesTable indexesTable;

    public IndexesEditor(@NotNull Project project, @NotNull StudioProject studioProject, @NotNull PsiFile psiFile,
                         @NotNull VirtualFile vFile, @NotNull EntityPsi entityPsi) {
        this.project = project;
        this.studioProject = studioProject;
        this.psiFile = psiFile;
        this.vFile = vFile;
        this.entityPsi = entityPsi;
        createUIComponents();
    }

    private void createUIComponents() {
        // One column with a new row after each component: the label, the decorated table and the
        // attribute panel, with the table row sized at 60% and the attribute row at 40%.
        rootPanel = new JPanel(new StudioMigLayout(new LC().insets("unrel/2px").fill().wrapAfter(1),
                new AC(),
                new AC().growPrio(50, 0)
                        .size("60%", 1).size("40%", 2)));

        JBLabel indexesLabel = new JBLabel(EntityResourceBundle.message("IndexesEditor.indexesTable.title"));
        rootPanel.add(indexesLabel);

        entityModel = new EntityModel();
        entityPsiWatchEngine = EntityPsiWatchEngine.getInstance(project);
        entityParser = EntityParser.getInstance(project);
        editorIsActive = false;
        // Ignores changes while the tab is hidden; selectNotify rereads the entity on activation,
        // so those changes are still picked up.
        psiChangeListener = () -> {
            if (editorIsActive) {
                readEntity();
            }
        };
        uniqueEnabled = true;
        suppressDataChangedListener = false;
        // The table must exist before readEntity runs, because readEntity loads its model.
        indexesTable = new IndexesTable(project, studioProject, entityModel);
        // Any change of the selected row reloads both attribute lists for the newly selected
        // index.
        indexesTable.addSelectionListener(event -> updateAttributes());
        indexesTable.getModel().addTableModelListener(this::onIndexesTableChange);
        readEntity();

        decoratedIndexesTable = decorateIndexesTable();
        rootPanel.add(decoratedIndexesTable, new CC().grow());

        attributesSelection = new AttributesSelectionPanel() {
            @Override
            protected void saveSelection(JBList<String> list) {
                Index index = indexesTable.getSelectedRowValueNN();
                // Replaces the selected index's attributes in place, then writes the whole table
                // back, so every move between the lists is committed at once.
                index.setAttributes(getFromList(list));

                writeEntity();
            }
        };
        rootPanel.add(attributesSelection, new CC().grow());

        // The same vFile and runnable instance are passed to the removal in dispose(), so this
        // field must not be reassigned.
        entityPsiWatchEngine.addNonIndexEditorChangeListener(vFile, psiChangeListener);

        // Keep keyboard focus traversal within the editor panel
        rootPanel.setFocusCycleRoot(true);
        rootPanel.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return rootPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return decoratedIndexesTable;
    }

    @NotNull
    @Override
    public String getName() {
        return EditorType.ENTITY_INDEXES.getName();
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) {
    }

    @Override
    public boolean isModified() {
        // Always false because every edit is written into the PSI immediately and nothing is held
        // back for a save.
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void selectNotify() {
        // The activation is deferred through CubaDumbService.selectEditorTabWhenSmart, so
        // editorIsActive only turns true, and the entity is only reread, when that callback runs.
        CubaDumbService.selectEditorTabWhenSmart(project, this, () -> {
            editorIsActive = true;
            readEntity();
        });
    }

    @Override
    public void deselectNotify() {
        // Indexes with no attributes are skipped by writeEntity, so they exist only in the table;
        // one notification per such index tells the user about each as the tab is left.
        StreamEx.of(indexesTable.getModel().getData())
                .filter(index -> index.getAttributes().isEmpty())
                .forEachOrdered(index -> CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("IndexesEditor.warnings.indexWithoutAttributes", index.getName()),
                        project
                ));
        editorIsActive = false;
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
        entityPsiWatchEngine.removeNonIndexEditorChangeListener(vFile, psiChangeListener);
    }

    // toolbar with add/remove index actions
    private JPanel decorateIndexesTable() {
        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(indexesTable);
        decorator.setAddAction((AnActionButton button) -> indexesTable.createNewIndex());
        decorator.setAddActionName(EntityResourceBundle.message("IndexesEditor.actions.addIndex"));
        decorator.setRemoveAction((AnActionButton button) -> indexesTable.removeSelectedRows());
        decorator.setRemoveActionName(MainResourceBundle.message("delete"));
        return decorator.createPanel();
    }

    private void updateAttributes() {
        CollectionListModel<String> available = attributesSelection.getAvailableAttributesModel();
        CollectionListModel<String> selected = attributesSelection.getSelectedAttributesModel();

        // Both lists are cleared first, so when no row is selected the panel is left empty.
        available.removeAll();
        selected.removeAll();

        Index index = indexesTable.getSelectedRowValue();
        if (index == null) {
            return;
        }

        available.add(getAvailableAttributes(index.getAttributes()));
        selected.add(new ArrayList<>(index.getAttributes()));
    }

    private List<String> getAvailableAttributes(Set<String> selected) {
        // Column names are upper-cased, and removeAll below uses exact string equality: columns
        // NAME and CODE with selected {"NAME"} leave [CODE].
        List<String> available = StreamEx.of(EntityDesignHelper.getAttributesForTable(studioProject, entityModel))
                .map(attr -> attr.getColumn().toUpperCase())
                .toList();

        // Fall back to "DTYPE" when no discriminator column name is set
        if (EntityDesignHelper.mustHaveDiscriminator(entityModel, studioProject)) {
            String discriminator = entityModel.getDiscriminatorColumnName();
            if (StringUtil.isEmpty(discriminator)) {
                discriminator = "DTYPE";
            }
            // Added only when EntityDesignHelper.mustHaveDiscriminator says so; the name is then
            // compared against the selection like any other column.
            available.add(discriminator);
        }

        available.removeAll(selected);

        return available;
    }

    /**
     * Handle changes made by user in the index table: creating or deleting an index, changing single constraint flag
     *
     * @param event Event to handle
     */
    private void onIndexesTableChange(TableModelEvent event) {
        // Skips events caused by readEntity loading the table, so loading never triggers a write.
        if (!suppressDataChangedListener) {
            IndexesTableModel model = indexesTable.getModel();
            // IndexesTableModel.isDataChanged decides, using the event and the indexes currently
            // in the entity PSI, whether this event needs a write.
            boolean isDataChanged = model.isDataChanged(event, entityPsi.getIndexesWithUniqueConstraints());
            if (isDataChanged) {
                writeEntity();
            }
        }
    }

    /**
     * Read indexes from entity PSI class and fill that information into {@link #indexesTable}. Also update {@link #uniqueEnabled}.
     */
    private void readEntity() {
        // When the file is no longer valid, the table keeps its previous contents and nothing is
        // read.
        if (!psiFile.isValid()) {
            return;
        }

        entityModel.copyFrom(entityPsi);

        indexesTable.clearSelection();
        // The flag is reset in finally, so a failing setData cannot leave the table listener
        // switched off.
        suppressDataChangedListener = true;
        try {
            ((IndexesTableModel) indexesTable.getModel()).setData(entityModel.getIndexesWithUniqueConstraints());
        } finally {
            suppressDataChangedListener = false;
        }

        Entity lockedEntity = entityPsi.getParent();
        // False only when a parent entity exists, is soft-delete and uses JOINED inheritance; a
        // parent that is not soft-delete, or uses any other inheritance type, keeps Unique
        // enabled.
        uniqueEnabled = (lockedEntity == null || !lockedEntity.isSoftDeleteEx() || EntityDesignHelper.getInheritanceType(lockedEntity) != InheritanceType.JOINED);
        indexesTable.getModel().setUniqueEnabled(uniqueEnabled);
    }

    /**
     * Write joined indexes and constraints into Entity PSI file
     */
    final void writeEntity() {
        // Rows are split by the constraint flag into indexes and unique constraints; rows with no
        // attributes are dropped from both.
        entityModel.setIndexes(StreamEx.of(indexesTable.getModel().getData())
                .filter(index -> !index.getAttributes().isEmpty() && !index.isConstraint())
                .toList());
        entityModel.setUniqueConstraints(StreamEx.of(indexesTable.getModel().getData())
                .filter(index -> !index.getAttributes().isEmpty() && index.isConstraint())
                .toList());

        // PSI changes must run inside a write command; the group id and name label the change as
        // one undoable step.
        WriteCommandAction.writeCommandAction(project)
                .withGroupId("Studio entity indexes editor's write action")
                .withName("Writing " + entityModel.getClassName())
                .run(() -> entityParser.commitEntityTableAnnotation(entityModel, entityPsi.getPsiClass()));
    }
}
