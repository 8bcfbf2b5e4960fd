/*
 * Builds the combo box for each field of the renderers form. Every field gets the renderer
 * constant names as its options, and a validator that requires a selection.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.intellij.openapi.ui.ComboBox;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.swing.JComponent;

class RendererFormFieldFactory implements FormFieldFactory<ValueModelBean> {
    final PivotTableRenderersEditor editor;

    RendererFormFieldFactory(PivotTableRenderersEditor editor) {
        this.editor = editor;
    }

    @Nullable
    @Override
    public JComponent createComponent(FormPresentationModel<ValueModelBean> formModel, String fieldName) {
        FormValueModel fieldModel = formModel.getModel(fieldName);
        // The options are taken from the owning editor, so the form and the table column offer the
        // same list.
        ComboBox comboBox = JFormHelper.createComboBox(fieldModel, Arrays.asList(editor.getRenderOptions()), true, true);

        // The field name is placed into the message, for example "default" for the single field
        // the renderers form asks for.
        String requiredMsg = MainResourceBundle.message("fieldRequiredMsg", new Object[]{fieldName});
        fieldModel.addValidator(new RequiredValidator(requiredMsg, comboBox));
        return comboBox;
    }
}
