package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.components.JBScrollPane;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits the column mapping of one table on a copy of its entity: a double-click on an attribute
 * opens the editor for a new or an existing attribute. OK gives the copy back, Cancel gives null.
 */
public class TableMappingEditor extends CubaDialogWrapper {

    protected final Project project;
    protected final MappingEntity editableEntity;
    private final EditMappingTableModel model;

    public TableMappingEditor(@Nullable Project project, MappingEntity entity) {
        super(project);
        this.project = project;
        this.editableEntity = new MappingEntity(entity);
        this.model = new EditMappingTableModel(project, editableEntity);
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        EditMappingTable table = new EditMappingTable(model);
        new DoubleClickListener() {
            @Override
            protected boolean onDoubleClick(@NotNull MouseEvent event) {
                EntityAttribute attribute = table.getSelectedAttribute();
                if (attribute == null) {
                    return false;
                }
                ColumnMappingEditorDialog editor = DbMappingHelper.attributeIsNew(editableEntity, attribute)
                        ? new NewAttributeEditor(project, editableEntity, attribute)
                        : new ExistingAttributeEditor(project, editableEntity, attribute);
                if (editor.showAndGet()) {
                    model.forceUpdate();
                }
                return true;
            }
        }.installOn(table);
        JBScrollPane scrollPane = new JBScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(700, 400));
        return scrollPane;
    }

    /**
     * Shows the dialog; returns the edited copy of the entity after OK, null after Cancel.
     */
    @Nullable
    public MappingEntity showAndGetResult() {
        return showAndGet() ? editableEntity : null;
    }
}
