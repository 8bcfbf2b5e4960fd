package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.ui.EditorCustomization;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldProvider;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.Collections;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import one.util.streamex.StreamEx;

/**
 * Builds the form component for each aggregation property. A property name not handled here yields
 * null, so it gets no component.
 */
class AggregationFormFieldFactory implements FormFieldFactory<ValueModelBean> {

    final PivotTableAggregationEditor editor;

    AggregationFormFieldFactory(PivotTableAggregationEditor editor) {
        this.editor = editor;
    }

    @Nullable
    @Override
    public JComponent createComponent(FormPresentationModel<ValueModelBean> formModel, String propertyName) {
        FormValueModel model = formModel.getModel(propertyName);
        ValueModel triggerChannel = formModel.getTriggerChannel();
        Runnable triggerCommit = formModel::triggerCommit;

        JComponent component = null;
        if ("mode".equals(propertyName)) {
            // The choices are the names of the Mode enum constants, in declaration order.
            component = JFormHelper.createComboBox(
                    model,
                    new ArrayList<>(StreamEx.of(PivotTableAggregation.Mode.values()).map(Enum::name).toList()),
                    true,
                    true
            );

        }
        else if ("caption".equals(propertyName)) {
            // The caption is resolved against the screen's localized messages and bound with the
            // form's trigger channel and commit action.
            LocMessageField field = new ScreenLocMessageField(editor.project, editor.screen);
            JFormHelper.bind(field.getTextField(), model, triggerChannel, triggerCommit);

            component = field;
        }
        else if ("custom".equals(propertyName)) {
            component = JFormHelper.createCheckBox(model);
        }
        else if ("function".equals(propertyName)) {
            // plain text editing when the JavaScript language is not available
            Language language = Language.findLanguageByID("JavaScript");

            EditorTextField editorTextField = EditorTextFieldProvider.getInstance()
                    .getEditorField(language == null ? PlainTextLanguage.INSTANCE : language, editor.project,
                            Collections.singleton((EditorCustomization) ex -> {
                                EditorSettings settings = ex.getSettings();
                                // Five extra lines are shown below the text, so a short function
                                // still has room to be edited.
                                settings.setAdditionalLinesCount(5);
                            }));

            // The field is bound and initialized from the model, committing through the form's
            // commit action.
            JFormHelper.bindAndInit(editorTextField, model, triggerCommit);
            component = editorTextField;

        }

        return component;
    }
}
