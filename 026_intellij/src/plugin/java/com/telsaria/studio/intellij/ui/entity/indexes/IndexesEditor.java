/*
 * Provides the file editor tab for an entity's indexes and unique constraints. It copies the
 * entity from EntityPsi into an in-memory EntityModel, shows the rows in an IndexesTable, and lets
 * the user pick each index's columns in an attributes selection panel. Table edits and saved
 * selections go through writeEntity, which splits the rows into indexes and unique constraints and
 * commits the model back to the PSI class inside a write command. A PSI watch listener re-reads
 * the entity while the tab is active. The suppressDataChangedListener flag keeps a table reload
 * from being written straight back.
 */
package com.telsaria.studio.intellij.ui.entity.indexes;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityPsiWatchEngine;
import com.telsaria.studio.backend.ed.EntityWriter;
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
import com.telsaria.studio.backend.util.ReadonlyStatusUtils;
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

public class IndexesEditor extends UserDataHolderBase implements FileEditor {

    private final Project project;
    private final StudioProject studioProject;
    private final PsiFile psiFile;
    private final VirtualFile vFile;
    private final EntityPsi entityPsi;

    // component fields
    private EntityModel entityModel;
    private EntityPsiWatchEngine entityPsiWatchEngine;
    private Runnable psiChangeListener;

    // state fields
    private boolean editorIsActive;
    private boolean uniqueEnabled;
    /**
     * True only while readEntity refills the table, so the model events that refill causes are not
     * treated as user edits.
     */
    private boolean suppressDataChangedListener;

    private JPanel rootPanel;
    private JPanel decoratedIndexesTable;
    private AttributesSelectionPanel attributesSelection;
    IndexesTable indexesTable;

    public IndexesEditor(@NotNull Project project,
                         @NotNull StudioProject studioProject,
                         @NotNull PsiFile psiFile,
                         @NotNull VirtualFile vFile,
                         @NotNull EntityPsi entityPsi) {
        this.project = project;
        this.studioProject = studioProject;
        this.psiFile = psiFile;
        this.vFile = vFile;
        this.entityPsi = entityPsi;
        createUIComponents();
    }

    private void createUIComponents() {
        // One component per row: the title label, then the table sized at 60% and the attribute
        // selection at 40%.
        rootPanel = new JPanel(new StudioMigLayout(
                new LC().insets("unrel/2px").fill().wrapAfter(1),
                new AC(),
                new AC().growPrio(50, 0).size("60%", 1).size("40%", 2)));

        JBLabel indexesTableTitleLabel = new JBLabel(EntityResourceBundle.message("IndexesEditor.indexesTable.title"));
        rootPanel.add(indexesTableTitleLabel);

        entityModel = new EntityModel();
        entityPsiWatchEngine = EntityPsiWatchEngine.getInstance(project);

        editorIsActive = false;
        // PSI changes are ignored while the tab is inactive; selectNotify re-reads on activation,
        // so edits made elsewhere still show up.
        psiChangeListener = () -> {
            if (editorIsActive) {
                readEntity();
            }
        };

        // Placeholder only; readEntity recomputes this from the parent entity.
        uniqueEnabled = true;
        suppressDataChangedListener = false;

        indexesTable = new IndexesTable(project, studioProject, entityModel);
        // Selecting a row reloads the available and selected attribute lists for that index.
        indexesTable.addSelectionListener(e -> updateAttributes());
        indexesTable.getModel().addTableModelListener(this::onIndexesTableChange);

        readEntity();

        decoratedIndexesTable = ToolbarDecorator.createDecorator(indexesTable)
                .setAddAction(e -> indexesTable.createNewIndex())
                .setAddActionName(EntityResourceBundle.message("IndexesEditor.actions.addIndex"))
                .setRemoveAction(e -> indexesTable.removeSelectedRows())
                .setRemoveActionName(MainResourceBundle.message("delete"))
                .createPanel();
        rootPanel.add(decoratedIndexesTable, new CC().grow());

        attributesSelection = new AttributesSelectionPanel() {
            @Override
            protected void saveSelection(JBList<String> availableAttributesList) {
                // Replaces the selected row's attributes with the chosen list and writes at once.
                // The non-null getter means a row must be selected.
                indexesTable.getSelectedRowValueNN().setAttributes(getFromList(availableAttributesList));
                writeEntity();
            }
        };
        rootPanel.add(attributesSelection, new CC().grow());

        // The listener is kept in a field so dispose can unregister the same instance for this
        // file.
        entityPsiWatchEngine.addNonIndexEditorChangeListener(vFile, psiChangeListener);

        // Focus cycles within the editor, following the layout order.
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
        // Every change is committed to the PSI as it is made, so the editor never holds unsaved
        // state.
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void selectNotify() {
        // Activation and the re-read are not run directly but handed to CubaDumbService as a
        // callback.
        CubaDumbService.selectEditorTabWhenSmart(project, this, () -> {
            editorIsActive = true;
            readEntity();
        });
    }

    /**
     * Leaving the tab only warns about indexes with no attributes. They stay in the table, but
     * writeEntity skips them, so they never reach the source.
     */
    @Override
    public void deselectNotify() {
        // validate
        StreamEx.of(indexesTable.getModel().getData())
                .filter(index -> index.getAttributes().isEmpty())
                .forEachOrdered(index -> CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("IndexesEditor.warnings.indexWithoutAttributes", index.getName()),
                        project));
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
        // Removes the exact listener instance registered in createUIComponents.
        entityPsiWatchEngine.removeNonIndexEditorChangeListener(vFile, psiChangeListener);
    }

    @Nullable
    @Override
    public VirtualFile getFile() {
        return vFile;
    }

    private void updateAttributes() {
        CollectionListModel<String> availableModel = attributesSelection.getAvailableAttributesModel();
        CollectionListModel<String> selectedModel = attributesSelection.getSelectedAttributesModel();
        // Both lists are cleared first, so with no selected row the panel shows nothing.
        availableModel.removeAll();
        selectedModel.removeAll();
        Index selectedIndex = indexesTable.getSelectedRowValue();
        if (selectedIndex == null) {
            return;
        }
        Set<String> attributes = selectedIndex.getAttributes();
        availableModel.add(getAvailableAttributes(attributes));
        selectedModel.add(new ArrayList<>(attributes));
    }

    /**
     * Builds the list from the entity's table attribute columns, upper-cased, plus the
     * discriminator column when one is required ("DTYPE" when the entity names none), minus the
     * columns already in the index. For example, columns NAME and CODE with index {NAME} leave
     * [CODE].
     */
    private List<String> getAvailableAttributes(Set<String> selectedAttributes) {
        List<String> availableAttributes = StreamEx.of(EntityDesignHelper
                .getAttributesForTable(studioProject.getProjectEntities(), entityModel))
                .map(attr -> attr.getColumn().toUpperCase())
                .toList();

        if (EntityDesignHelper.mustHaveDiscriminator(entityModel, project)) {
            String dc = entityModel.getDiscriminatorColumnName();
            if (StringUtil.isEmpty(dc))
                dc = "DTYPE";
            availableAttributes.add(dc);
        }
        availableAttributes.removeAll(selectedAttributes);
        return availableAttributes;
    }

    private void onIndexesTableChange(TableModelEvent e) {
        if (suppressDataChangedListener) {
            return;
        }
        // Writes only when the table model reports a real difference from the indexes and
        // constraints currently in the PSI.
        if (indexesTable.getModel().isDataChanged(e, entityPsi.getIndexesWithUniqueConstraints())) {
            writeEntity();
        }
    }

    private void readEntity() {
        // If the file or entity PSI is no longer valid, the current model and table are kept as
        // they are.
        if (!psiFile.isValid() || !entityPsi.isValid()) {
            return;
        }

        entityModel.copyFrom(entityPsi);
        indexesTable.clearSelection();

        // The finally block resets the flag even if setData throws, so later user edits are still
        // written.
        suppressDataChangedListener = true;
        try {
            indexesTable.getModel().setData(entityModel.getIndexesWithUniqueConstraints());
        } finally {
            suppressDataChangedListener = false;
        }

        Entity qualifier = entityPsi.getParent();
        // Unique constraints are disabled only when the parent entity is soft-delete and uses
        // JOINED inheritance. With no parent they stay enabled.
        uniqueEnabled = qualifier == null || (!qualifier.isSoftDeleteEx() || EntityDesignHelper.getInheritanceType(qualifier) != InheritanceType.JOINED);
        indexesTable.getModel().setUniqueEnabled(uniqueEnabled);
    }

    final void writeEntity() {
        // Rows without attributes are dropped; each remaining row goes to exactly one of the two
        // lists, depending on isConstraint.
        List<Index> indexes = StreamEx.of(indexesTable.getModel().getData())
                .filter(index -> {
                    boolean emptyIndex = index.getAttributes().isEmpty();
                    if (emptyIndex) {
                        return false;
                    }
                    // if not a constraint
                    return !index.isConstraint();
                })
                .toList();
        entityModel.setIndexes(indexes);

        List<Index> uniqueConstraints = StreamEx.of(indexesTable.getModel().getData())
                .filter(index -> {
                    boolean emptyIndex = index.getAttributes().isEmpty();
                    if (emptyIndex) {
                        return false;
                    }
                    return index.isConstraint();
                })
                .toList();
        entityModel.setUniqueConstraints(uniqueConstraints);

        // If the file cannot be made writable, the table is reloaded from PSI, discarding the edit
        // that triggered this write.
        if (!ReadonlyStatusUtils.ensureWritable(psiFile)) {
            // if psiFile is readonly, rollback changes in table
            readEntity();
            return;
        }

        // The PSI change runs as one named write command, under a fixed group id, on the entity's
        // PSI class.
        WriteCommandAction.writeCommandAction(project)
                .withGroupId("Studio entity indexes editor's write action")
                .withName("Writing " + entityModel.getClassName())
                .run(() -> {
                    EntityWriter entityWriter = EntityWriter.getInstance(entityPsi.getPsiClass());
                    entityWriter.commitEntityToPsi(entityModel, entityPsi.getPsiClass(), false);
                });
    }

}
