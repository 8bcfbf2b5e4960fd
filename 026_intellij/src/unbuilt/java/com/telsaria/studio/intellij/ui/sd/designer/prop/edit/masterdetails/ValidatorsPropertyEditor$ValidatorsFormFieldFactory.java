/*
 * Builds the Swing editor for each property of a validator row in a details form, and attaches
 * input checks to it. createComponent picks a widget by property key: an auto-completing list of
 * validator types, a localized message field, a Java class reference editor, plain text fields or
 * check boxes. It binds the widget to the form value model, which commits through the presentation
 * model's trigger, then adds validators chosen by createValidators. The owning editor supplies the
 * project, screen, table and allowed validator kind, and setForm must be called before the type
 * field is built because its change listener receives the form.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValidatorsVisibilityChecker;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel;
import com.telsaria.studio.intellij.ui.validation.IntegerValidator;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.intellij.ui.validation.ValueModelValidator;
import com.telsaria.studio.intellij.util.swing.STextFieldWithAutoCompletionWithPopup;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.JavaReferenceEditorUtil;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import one.util.streamex.StreamEx;

/**
 * Creates the form fields for the properties of a validator.
 */
class ValidatorsFormFieldFactory implements FormFieldFactory<ValidatorModel> {

    /**
     * Null until setForm is called; read only when the type field is created.
     */
    private SimplePropertyForm<ValidatorModel> form;

    private final ValidatorsPropertyEditor editor;

    ValidatorsFormFieldFactory(ValidatorsPropertyEditor editor) {
        this.editor = editor;
    }

    @Nullable
    @Override
    public JComponent createComponent(FormPresentationModel<ValidatorModel> model,
                                      String modelKey) {

        FormValueModel<Object> formValueModel = model.getModel(modelKey);
        ValueModel triggerChannel = model.getTriggerChannel();

        // Passed to every binding so that an edit in any field commits through the same
        // presentation model.
        Runnable triggerCommitRunnable = model::triggerCommit;

        JComponent component = null;
        if ("type".equals(modelKey)) {
            final STextFieldWithAutoCompletionWithPopup field =
                    new STextFieldWithAutoCompletionWithPopup(editor.project, SdResourceBundle.message("ValidatorsPropertyEditor.selectType.description"));

            // Double bounds are offered only on platform 7.2 or later; on older platforms
            // DOUBLE_MIN and DOUBLE_MAX are dropped from the suggestions while every other type of
            // the editor's validators kind stays.
            StreamEx<ValidatorModel.ValidatorTypes> validatorTypesStream = StreamEx.of(ValidatorModel.ValidatorTypes.values(editor.getValidatorsType()))
                    .filter(it -> PlatformVersion.platform_7_2_plus(editor.project)
                            || (it != ValidatorModel.ValidatorTypes.DOUBLE_MAX && it != ValidatorModel.ValidatorTypes.DOUBLE_MIN));

            field.setAutoCompletionItems(validatorTypesStream.map(ValidatorModel.ValidatorTypes::toString).toList());

            // A change of type also changes the row's text in the table's type column, so the
            // table listener is registered alongside the form listener.
            formValueModel.addModelValueChangeListener(new ValidatorsPropertyEditor.TypeChangeListener(model, form, field));
            formValueModel.addModelValueChangeListener(new ObjectPropertyMasterDetailsEditor.UpdateTableIdColumnListener(editor.table));
            // The cast assumes the auto-completion field wraps an EditorTextField.
            JFormHelper.bindAndInit((EditorTextField) field.getField(), formValueModel, triggerCommitRunnable);
            ObjectPropertyHelper.disableInheritanceField(modelKey, model, field);
            component = field;
        } else if("message".equals(modelKey)) {
            ScreenLocMessageField locMessageField = new ScreenLocMessageField(editor.project, editor.screen);

            // The supplier reads the type and the message text only when a default key is
            // requested, so it follows edits made after this point.
            locMessageField.setDefaultKeySupplier(editor.defaultKeySupplier(model, locMessageField));

            JFormHelper.bind(locMessageField.getTextField(), formValueModel, triggerChannel, triggerCommitRunnable);
            component = locMessageField;
        } else if ("clazz".equals(modelKey)) {
            final Document classDocument = JavaReferenceEditorUtil.createDocument("", editor.project, true,
                    new ValidatorsVisibilityChecker());
            final EditorTextField classField = new EditorTextField(classDocument, editor.project, StdFileTypes.JAVA);

            JFormHelper.bindAndInit(classField, formValueModel, triggerCommitRunnable);
            component = classField;
        } else if (Arrays.asList("integer", "fraction", "regexp", "value", "min", "max").contains(modelKey)) {

            // min, max and value get a plain text field; their numeric checks are added below.
            component = JFormHelper.createTextField(formValueModel, triggerChannel, triggerCommitRunnable);
        } else if ("checkSeconds".equals(modelKey) || "inclusive".equals(modelKey)) {
            component = JFormHelper.createCheckBox(formValueModel);
        }

        // Unknown keys leave component null, so no validators are added and null is returned.
        if (component != null) {
            createValidators(modelKey, component, model)
                    .forEach(formValueModel::addValidator);
        }

        return component;
    }

    private Collection<ValueModelValidator> createValidators(String modelKey, JComponent component,
                                                             FormPresentationModel<ValidatorModel> model) {

        // At most two checks ever apply to one key: integer and fraction get required plus
        // integer, value gets required plus the type-dependent check, and min and max get only the
        // integer check.
        List<ValueModelValidator> validators = new ArrayList<>(2);
        if (Arrays.asList("integer", "fraction", "regexp", "value").contains(modelKey)) {
            // regexp is required but has no format check.
            validators.add(new RequiredValidator(MainResourceBundle.message("fieldRequiredMsg", modelKey), component));
        }
        if (ValidatorsPropertyEditor.INTEGER_PROPS.contains(modelKey)) {
            validators.add(new IntegerValidator(MainResourceBundle.message("fieldIntegerMsg", modelKey), component));
        }
        if ("value".equals(modelKey)) {
            // The empty message is replaced by ValueValidator each time it checks a value.
            validators.add(new ValueValidator("", component, model));
        }

        return validators;
    }

    /**
     * Must be called before a type field is created, otherwise the type listener receives null.
     */
    public void setForm(SimplePropertyForm<ValidatorModel> form) {
        this.form = form;
    }
}
