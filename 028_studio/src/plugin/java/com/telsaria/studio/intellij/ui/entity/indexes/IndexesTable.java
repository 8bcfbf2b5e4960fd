/*
 * Provides a Swing table for editing an entity's indexes, with unique, constraint and name columns
 * backed by IndexesTableModel. New rows and automatic renames follow one naming scheme. Each name
 * is a prefix built from the project namespace and the entity class name, with "_UNQ" added for
 * unique indexes and a numeric suffix added to avoid clashes. Typed names must pass
 * validateIndexName before they are committed. Toggling the unique checkbox renames an index whose
 * name still follows the generated pattern.
 */
package com.telsaria.studio.intellij.ui.entity.indexes;

import com.google.common.base.CaseFormat;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.ui.SSwingUtilKt;
import com.telsaria.studio.intellij.ui.ValidatableStringTableCellEditor;
import com.telsaria.studio.intellij.util.swing.StudioTable;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;

import java.util.Objects;

import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexesTable extends StudioTable<IndexesTableModel, Index> {

    /**
     * Used as the context for the name editor and for warning notifications.
     */
    private final Project project;
    /**
     * Supplies the namespace for name prefixes, the reserved keyword check and the main database
     * type for length limits.
     */
    private final StudioProject studioProject;
    private final EntityModel entityModel;

    public IndexesTable(Project project, StudioProject studioProject, EntityModel entityModel) {
        super(new IndexesTableModel(entityModel.getIndexesWithUniqueConstraints()));
        this.project = project;
        this.studioProject = studioProject;
        this.entityModel = entityModel;
        setCellSelectionEnabled(false);
        // Single-row selection matters because validation and the checkbox listener both act on
        // getSelectedRowValue().
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 0 holds the unique checkbox and column 1 the constraint checkbox, so both are
        // kept narrow.
        SSwingUtilKt.setColumnMaxWidth(getColumnModel(), 0, 50);
        SSwingUtilKt.setColumnMaxWidth(getColumnModel(), 1, 75);
        // When there are no indexes, the empty text offers a link that adds a row through
        // createNewIndex.
        getEmptyText()
                .clear()
                .appendText(EntityResourceBundle.message("IndexesEditor.emptyState.noIndexes.text", entityModel.getClassName()))
                .appendSecondaryText(EntityResourceBundle.message("IndexesEditor.emptyState.noIndexes.actionLink"), 
                        SimpleTextAttributes.LINK_ATTRIBUTES, (__) -> createNewIndex());
        // Name cells use a validator that returns null for an accepted name, or a message
        // explaining why the name is rejected.
        setDefaultEditor(String.class,
                new ValidatableStringTableCellEditor(project, this::validateIndexName));
        //noinspection ConstantConditions
        getDefaultEditor(Boolean.class).addCellEditorListener(new CellEditorListener() {
            @Override
            public void editingStopped(ChangeEvent e) {
                // Only the two checkbox columns matter here, since editing the name column needs
                // no renaming.
                if (getSelectedColumn() > 1) return;
                // Column 0 is read even when column 1 was toggled. A generated name then fits the
                // current unique value, not its opposite, so it is left alone.
                final boolean newUniqueValue = (boolean) getValueAt(getSelectedRow(), 0);
                // A name counts as generated if it matches the prefix for the previous unique
                // value, optionally followed by an underscore and digits. For example, turning
                // unique on renames IDX_SALES_ORDER_2 to the first free name under
                // IDX_SALES_ORDER_UNQ, while a hand-typed name is kept.
                if (nameIsGenerated(Objects.requireNonNull(getSelectedRowValue()), !newUniqueValue)) {
                    String newName = generateNewIndexName(newUniqueValue);
                    // The new name is written through the model, because column 2 is the name
                    // column.
                    getModel().setValueAt(newName, getSelectedRow(), 2);
                }
            }

            @Override
            public void editingCanceled(ChangeEvent e) {
            }

            private boolean nameIsGenerated(Index index, boolean unique) {
                return index.getName().matches(generateIndexNamePrefix(unique) + "(_\\d+)?");
            }
        });
    }

    /**
     * Adds a non-unique, non-constraint index with the first free generated name, then selects it
     * as the last row so it is visible at once.
     */
    public void createNewIndex() {
        getModel().addRow(new Index(generateNewIndexName(false), false, false));
        changeSelection(getModel().getRowCount() - 1, 1, false, false);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        boolean isEditable = super.isCellEditable(row, column);
        // The model makes both checkbox columns read-only when its unique flag is off. An attempt
        // to edit them then shows a warning notification as well as refusing the edit.
        if (!isEditable && (column == 0 || column == 1)) {
            CubaNotificationsManager.showNotification(EntityResourceBundle.message("IndexesEditor.noDeleteTs", entityModel.getName()),
                    NotificationType.WARNING, project);
        }
        return isEditable;
    }

    @Nullable
    private String validateIndexName(@NotNull String indexName) {
        Index index = Objects.requireNonNull(getSelectedRowValue());
        // Keeping the row's current name is always accepted, which also stops the duplicate check
        // below from matching the row itself.
        if (index.getName().equals(indexName)) {
            return null;
        }
        String indexNamePrefix = generateIndexNamePrefix(index.isUnique());
        // The name must start with the prefix for the row's current unique value, for example
        // IDX_SALES_ORDER_UNQ for a unique index.
        if (!StringUtil.startsWith(indexName, indexNamePrefix)) {
            return EntityResourceBundle.message("IndexesEditor.validation.errorNamePrefix", indexNamePrefix);
        }
        // A name is rejected if the non-word pattern finds any character in it.
        if (StringUtil.isEmpty(indexName) || NamingUtil.NON_WORD_CHAR_PATTERN.matcher(indexName).find()) {
            return EntityResourceBundle.message("IndexesEditor.validation.invalidName");
        }
        if (DbManager.isReservedKeyword(indexName, studioProject)) {
            return EntityResourceBundle.message("IndexesEditor.validation.reservedName");
        }
        // Compares against every row, including the edited one, whose unchanged name was already
        // accepted above.
        if (StreamEx.of(getModel().getData()).anyMatch(i -> i.getName().equals(indexName))) {
            return EntityResourceBundle.message("IndexesEditor.validation.nameTaken", indexName);
        }
        DbType dbType = studioProject.getMainDbProperties().getType();
        // Only Oracle and PostgreSQL get a length limit here, 30 and 63 characters, so a
        // 31-character name fails on Oracle but passes on PostgreSQL.
        if (dbType == DbType.ORACLE || dbType == DbType.POSTGRES) {
            int maxLength = dbType == DbType.ORACLE ? 30 : 63;
            if (indexName.length() > maxLength) {
                return EntityResourceBundle.message("IndexesEditor.validation.nameTooLong", dbType.getCaption(), maxLength);
            }
        }
        return null;
    }

    final String generateIndexNamePrefix(boolean unique) {
        // For example, namespace "sales" and class OrderLine give IDX_SALES_ORDER_LINE, or
        // IDX_SALES_ORDER_LINE_UNQ when unique.
        String prefix = "IDX_" + studioProject.getNamespace().toUpperCase() + "_" +
                CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, entityModel.getClassName());
        if (unique) {
            prefix += "_UNQ";
        }
        return prefix;
    }

    final String generateNewIndexName(boolean isUnique) {
        String prefix = generateIndexNamePrefix(isUnique);
        String indexName = prefix;
        int i = 1;
        // Tries the bare prefix first, then prefix_1, prefix_2 and so on. If IDX_A and IDX_A_1
        // exist, IDX_A_2 is returned.
        while (nameIsUsed(indexName)) {
            indexName = prefix + "_" + (i++);
        }
        return indexName;
    }

    /**
     * Uses an exact, case-sensitive comparison against all rows in the model.
     */
    private boolean nameIsUsed(String indexName) {
        return StreamEx.of(getModel().getData())
                .anyMatch(index -> index.getName().equals(indexName));
    }
}
