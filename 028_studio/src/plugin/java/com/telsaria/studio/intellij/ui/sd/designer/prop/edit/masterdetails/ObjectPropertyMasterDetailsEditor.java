package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.util.swing.MasterDetailsEditor;
import com.telsaria.studio.intellij.util.swing.StudioTable;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Master-details dialog that edits an object property of a designer component: the rows of the
 * table are the children of the edited value. The editor works on a copy of the value and hands
 * the value built from the rows to the commit listener on OK.
 */
public abstract class ObjectPropertyMasterDetailsEditor<Value> extends MasterDetailsEditor<Value> implements ObjectPropertyHandler {
    protected Screen screen;
    protected CommitListener commitListener;
    @Nullable
    protected ValueModel value;
    @Nullable
    protected ValueModel ancestorValue;
    protected Component component;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;
    protected Entity entity;
    protected CodeNavigator codeNavigator;

    protected ObjectPropertyMasterDetailsEditor(Project project) {
        super(project);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setComponent(Component component) {
        this.component = component;
        dataAwarePropertyUtils = new DataAwarePropertyUtils(component, project);
        // findEntity reads the screen, so setScreen must be called before setComponent.
        entity = ObjectPropertyHelper.findEntity(screen, dataAwarePropertyUtils, component);
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    @Override
    public void editProperty(@Nullable Object value, CommitListener listener) {
        commitListener = listener;
        // The editor works on value.copy(), while the ancestor is read from the passed value.
        this.value = value == null ? null : ((ValueModel) value).copy();
        ancestorValue = value == null ? null : ((ValueModel) value).getAncestorModel();

        activate();

        if (!model.getData().isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        }

        show();
    }

    /**
     * Fills the table from value.
     */
    protected abstract void activate();

    /**
     * Builds the value to commit from the rows of the table.
     */
    protected abstract ValueModel buildValue();

    /**
     * Attributes the row form edits through its own fields.
     */
    protected abstract List<String> getKnownAttributes();

    @Override
    protected void doOKAction() {
        commit();
    }

    protected void commit() {
        // Nothing is committed while validation keeps OK disabled.
        if (!getOKAction().isEnabled()) {
            return;
        }
        commitListener.commitValue(buildValue());
        // Exit code 0 is the dialog's OK exit code.
        close(0);
    }

    /**
     * Repaints the selected row's title column (or the given column) when a form field it shows changes.
     */
    public class UpdateTableIdColumnListener implements PropertyChangeListener {
        private final ObjectPropertyMasterDetailsEditor<Value> editor;
        private final StudioTable<?, ?> table;
        private final int column;

        public UpdateTableIdColumnListener(ObjectPropertyMasterDetailsEditor<Value> editor, StudioTable<?, ?> table) {
            this(editor, table, 0);
        }

        public UpdateTableIdColumnListener(ObjectPropertyMasterDetailsEditor<Value> editor, StudioTable<?, ?> table, int column) {
            this.editor = editor;
            this.table = table;
            this.column = column;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            int row = table.getSelectedRow();
            if (row >= 0) {
                editor.model.fireTableCellUpdated(row, column);
            }
        }
    }
}
