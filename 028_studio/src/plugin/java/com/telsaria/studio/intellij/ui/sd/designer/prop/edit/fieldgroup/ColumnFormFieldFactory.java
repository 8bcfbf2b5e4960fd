/*
 * Builds the Swing editor for each of the four column properties a column form binds: text fields
 * for id, width, flex and fieldCaptionWidth, each committed through the presentation model's
 * trigger channel. Editing the id also refreshes the selected tree node, and fieldCaptionWidth
 * gets a width validator tied to its own text field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupColumnModel;
import com.jgoodies.binding.value.ValueModel;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import static com.telsaria.studio.intellij.ui.propertyform.JFormHelper.createTextField;

class ColumnFormFieldFactory implements FormFieldFactory<FieldGroupColumnModel> {

    final FieldGroupEditor editor;

    ColumnFormFieldFactory(FieldGroupEditor editor) {
        this.editor = editor;
    }

    @Nullable
    @Override
    public JComponent createComponent(FormPresentationModel<FieldGroupColumnModel> presentationModel, String propName) {
        FormValueModel model = presentationModel.getModel(propName);
        ValueModel valueModel = presentationModel.getTriggerChannel();
        Runnable commit = presentationModel::triggerCommit;

        JComponent component = null;
        if ("id".equals(propName)) {
            // A change to the id repaints the selected tree node, so its label follows the new
            // value.
            model.addModelValueChangeListener(new UpdateTreeNodeListener(editor));
            component = createTextField(model, valueModel, commit);
            FieldGroupColumnModel bean = presentationModel.getBean();
            if (bean != null) {
                // An id held by the parent (InheritanceState.PARENT) is shown read-only; with no
                // bean, the field stays enabled.
                component.setEnabled(bean.getValueModel().getInheritanceState() != InheritanceState.PARENT);
            }
        } else if ("width".equals(propName)) {
            component = createTextField(model, valueModel, commit);
        } else if ("flex".equals(propName)) {
            component = createTextField(model, valueModel, commit);
        } else if ("fieldCaptionWidth".equals(propName)) {
            component = createTextField(model, valueModel, commit);
            // The validator is given the field itself, so a rejected width is reported against
            // this component.
            model.addValidator(new FieldCaptionWidthFieldValidator(component));
        }
        // Null for any property name not matched above.
        return component;
    }
}
