/*
 * Edits a table column's renderer through one "renderer" combo box bound to the inherited value
 * model. The combo's validators reject an empty choice, and also a non-declarative renderer on a
 * column without an id. On commit, preProcess runs before the superclass commit. For a
 * non-declarative renderer, it finds the enclosing data grid, opens the screen's UI controller in
 * a text editor and, inside a write command, has DataGridRendererInitializer add initialization
 * code for that grid and column.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.model.renderer.RendererModel;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.generator.ui.DataGridRendererInitializer;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.ObjectPropertyInstanceEditor;
import com.telsaria.studio.intellij.ui.validation.AbstractValueModelValidator;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnRenderProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ColumnRendererValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiClass;
import com.vaadin.ui.HasComponents;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class RendererPropertyEditor extends ObjectPropertyInstanceEditor {

    public RendererPropertyEditor(Project project) {
        super(project);
        setTitle("Renderer");
    }

    @Override
    protected ValueModel newValue() {
        return new ColumnRendererValue();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        // Wraps the inherited valueModel so the form can bind its "renderer" property to it.
        return new ValueModelBean<>(valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        // "renderer" is the only property the form shows, and createFormComponent builds a field
        // only for this id; any other id gets null.
        return Collections.singletonList("renderer");
    }

    @Override
    protected void createPropertiesForm() {
        super.createPropertiesForm();
        // Binds the form to its bean once the superclass has built the form.
        setFormBeanDataSource();
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formPresentationModel, String propertyId) {
        JComponent result = null;
        FormValueModel model = formPresentationModel.getModel(propertyId);
        com.jgoodies.binding.value.ValueModel triggerChannel = formPresentationModel.getTriggerChannel();
        Runnable triggerCommit = formPresentationModel::triggerCommit;
        if ("renderer".equals(propertyId)) {
            // The combo lists TableColumnRenderProperty.OPTIONS and commits through the
            // presentation model's trigger channel, so edits reach the model only when a commit is
            // triggered.
            ComboBox comboBox = JFormHelper.createComboBox(model, TableColumnRenderProperty.OPTIONS, triggerChannel, triggerCommit, true, false);
            model.addValidator(new RequiredValidator(MainResourceBundle.message("fieldRequiredMsg", propertyId), comboBox));
            // This check needs the column's id, so the edited component is cast to TableColumn;
            // the editor is therefore expected to be opened only on table columns.
            model.addValidator(new IdRequiredValidator(
                    MainResourceBundle.message("columnIdRequired"),
                    comboBox, (TableColumn) component));
            result = comboBox;
        }
        return result;
    }

    @Override
    protected void commit() {
        // Controller code is generated before the value is committed; if preProcess throws, the
        // superclass commit does not run.
        preProcess();
        super.commit();
    }

    private void preProcess() {
        RendererModel rendererModel = (RendererModel) form.getPropertyValue("renderer");

        // non-declarative renderers are initialized in the screen controller code
        if (!rendererModel.getDeclarative()) {
            // The grid is two levels up: the column's parent, then that parent's parent, which is
            // cast to DataGrid for its id. If either parent is null, nothing is generated and the
            // commit still proceeds.
            HasComponents grid = component.getParent();
            if (grid != null) {
                HasComponents layout = grid.getParent();
                if (layout != null) {
                    String gridId = ((DataGrid) layout).getComponentId();
                    String columnId = ((TableColumn) component).getColumnId();

                    // With no single UI controller class for the screen, no controller code is
                    // generated.
                    PsiClass controller = screen.getSingleUiControllerClass();
                    if (controller != null) {
                        // Passing true focuses the opened editor; a null editor skips generation.
                        Editor editor = FileEditorManager.getInstance(project).openTextEditor(
                                new OpenFileDescriptor(project, controller.getContainingFile().getVirtualFile()), true
                        );
                        if (editor != null) {
                            // The initializer edits the controller document, so the change runs
                            // inside a write command action.
                            WriteCommandAction.runWriteCommandAction(project,
                                    () -> {
                                        DataGridRendererInitializer rendererInitializer = DataGridRendererInitializer.Companion.getInstance(controller);
                                        rendererInitializer.initRenderer(gridId, columnId, controller, editor, rendererModel);
                                    }
                            );
                        }
                    }
                }
            }
        }
    }

    // a non-declarative renderer requires the column to have an id
    static class IdRequiredValidator extends AbstractValueModelValidator {

        private final TableColumn tableColumn;

        public IdRequiredValidator(String message, JComponent component, TableColumn tableColumn) {
            super(message, component);
            this.tableColumn = tableColumn;
        }

        @Override
        protected boolean isValidValue(Object value) {
            // Fails only when all three hold: the value is a RendererModel, it is not declarative,
            // and the column id is null. Any other value, including null, passes, and the separate
            // RequiredValidator reports the empty choice.
            if (value instanceof RendererModel &&
                    !((RendererModel) value).getDeclarative() &&
                    tableColumn.getColumnId() == null)
                return false;
            return true;
        }

        @Override
        public Class getType() {
            return RendererModel.class;
        }
    }
}
