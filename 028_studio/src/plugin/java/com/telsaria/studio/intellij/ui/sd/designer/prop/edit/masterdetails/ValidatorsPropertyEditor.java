/*
 * Edits the list of validators on a screen designer component as a master-details table, where the
 * table lists each validator's type and a property form edits the selected row. activate() wraps
 * each ValidatorElement child of the current value in a ValidatorModel for the table. buildValue()
 * turns the table rows back into a fresh ValidatorsValue. The form's fields come from a factory.
 * Its type field carries a listener that shows only the fields the chosen type uses. Per-field
 * validators check required and integer input, and the form adds a min-versus-max check.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValidatorsVisibilityChecker;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorTypes;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType;
import com.telsaria.studio.intellij.ui.validation.IntegerValidator;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.intellij.ui.validation.ValueModelValidator;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.intellij.util.swing.STextFieldWithAutoCompletionWithPopup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.JavaReferenceEditorUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;

public class ValidatorsPropertyEditor extends ObjectPropertyMasterDetailsEditor<ValidatorModel> {

    /**
     * Only these properties have their visibility switched by TypeChangeListener; "type" and
     * "message" are not listed, so they are never hidden.
     */
    static final List<String> MUTABLE_COMPONENTS = Arrays.asList("clazz", "min", "max", "inclusive", "integer",
            "fraction", "regexp", "value", "checkSeconds");
    /**
     * Each property named here gets an IntegerValidator in createValidators, whether or not it is
     * also required.
     */
    static final List<String> INTEGER_PROPS = Arrays.asList("min", "max", "value", "fraction", "integer");
    /**
     * Limits which validator types are offered in the type field's auto-completion, via
     * ValidatorTypes.values(getValidatorsType()).
     */
    private ValidatorsType validatorsType;
    /**
     * The same list binds the form to the model and is reported by getKnownAttributes, so a new
     * property must be added here and also given a field in ValidatorsFormFieldFactory.
     */
    private List<String> KNOWN_PROPERTIES  = Arrays.asList("type", "clazz", "message", "min", "max", "value", "fraction",
            "integer", "regexp", "inclusive", "checkSeconds");

    public ValidatorsPropertyEditor(Project project, ValidatorsType validatorsType) {
        super(project);
        this.validatorsType = validatorsType;
        // validatorsType is assigned before init(), so anything init() triggers already sees it.
        init();
    }

    final ValidatorsType getValidatorsType() {
        return validatorsType;
    }

    @NotNull
    @Override
    protected AbstractPropertyForm<ValidatorModel> createPropertiesForm(ValidatorModel model) {
        ValidatorsFormFieldFactory factory = new ValidatorsFormFieldFactory();
        SimplePropertyForm form = new MySimplePropertyForm(factory);
        // Form and factory refer to each other, so the form is handed to the factory after both
        // exist; the TypeChangeListener built for the type field takes this reference.
        factory.setForm(form);
        form.setBeanDataSource(model, KNOWN_PROPERTIES);
        return form;
    }

    @Override
    protected List<CubaAbstractTableModel.ColumnMetaInfo<ValidatorModel, ?>> createColumnMetaInfo() {
        // The table has a single "type" column; UpdateTableIdColumnListener on the type field
        // keeps it current while editing.
        return ImmutableList.of(
                new CubaAbstractTableModel.ColumnMetaInfo<>("type", ValidatorModel::getType, String.class)
        );
    }

    @Override
    protected List<String> getKnownAttributes() {
        return KNOWN_PROPERTIES;
    }

    @Override
    protected void activate() {
        // A null value yields an empty table instead of failing on getChildren().
        if (value == null) {
            model.setData(Collections.emptyList());
            return;
        }

        List data = new ArrayList();
        value.getChildren().forEach(m -> {
            // Children that are not ValidatorElement are skipped, and because buildValue() only
            // writes table rows, they are absent from the rebuilt value.
            if (m instanceof ValidatorsValue.ValidatorElement) {
                ValidatorsValue.ValidatorElement validatorElement = (ValidatorsValue.ValidatorElement) m;
                ValidatorModel impl = new ValidatorModel(validatorElement);
                data.add(impl);
            }
        });
        model.setData(data);
    }

    @Override
    protected ValueModel buildValue() {
        ValidatorsValue valueModel = new ValidatorsValue();
        // The rebuilt value is linked to ancestorValue.
        valueModel.setAncestorModel(ancestorValue);
        model.getData().forEach(valueElement -> {
            // Children are added in table order, so row order becomes validator order.
            valueModel.getChildren().add(valueElement.getValueModel());
        });
        return valueModel;
    }

    @Override
    @NotNull
    protected ValidatorModel createNewItem() {
        // A new row starts as a custom validator; the user then picks another type in the type
        // field.
        return new ValidatorModel(new ValidatorsValue.CustomValidatorElement(ValidatorTypes.CUSTOM_VALIDATOR.getValue()));
    }

    @Override
    protected List<String> getDefaultFocusPropertyNames() {
        return Collections.singletonList("type");
    }

    class MySimplePropertyForm extends SimplePropertyForm<ValidatorModel> {

        public MySimplePropertyForm(FormFieldFactory factory) {
            super(factory);
        }

        @Override
        public List<ValidationInfo> validateForm() {
            List<ValidationInfo> infos = super.validateForm();
            Object max = getPropertyValue("max");
            Object min = getPropertyValue("min");
            // The check runs only when both values are Comparable, so an empty min or max skips
            // it; equal values also fail, e.g. min 5 and max 5 give compareTo 0, which is >= 0.
            if (max instanceof Comparable && min instanceof Comparable)
                if (((Comparable) min).compareTo(max) >= 0) {
                    infos.add(new ValidationInfo(MainResourceBundle.message("fieldMinMaxMsg")));
                }
            return infos;
        }

        @Override
        protected String getFieldName(String propertyName) {
            // The property "clazz" is reported under the field name "class"; every other name goes
            // to the superclass.
            return "clazz".equals(propertyName) ? "class" : super.getFieldName(propertyName);
        }
    }

    // Shows only the fields used by the selected validator type; an unknown type is reverted.
    class TypeChangeListener implements PropertyChangeListener {
        private SimplePropertyForm<ValidatorModel> form;
        private STextFieldWithAutoCompletionWithPopup typeField;
        private FormPresentationModel<ValidatorModel> presentationModel;

        public TypeChangeListener(FormPresentationModel presentationModel, SimplePropertyForm form,
                                  STextFieldWithAutoCompletionWithPopup typeField) {
            this.form = form;
            this.typeField = typeField;
            this.presentationModel = presentationModel;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Values that are not strings, such as null, are ignored and leave field visibility as
            // it was.
            if (!(evt.getNewValue() instanceof String)) {
                return;
            }
            ValidatorTypes type = ValidatorTypes.fromString(
                    (String) evt.getNewValue());
            if (type == null) {
                // An unrecognised type is reverted to the previous text; invokeLater queues this
                // so the text is replaced after the current change notification finishes.
                ApplicationManager.getApplication().invokeLater(() -> {
                    typeField.setText((String) evt.getOldValue());
                });
            } else {
                Set<String> mutableFields = type.getFieldsName();
                // Fields not used by the new type are hidden and used ones are shown again, so
                // switching types never leaves stale fields visible.
                MUTABLE_COMPONENTS.forEach(p -> changeVisible(mutableFields, p));

                ApplicationManager.getApplication().invokeLater(() -> {
                    // After a valid choice the text is rewritten to type.getValue(), so the field
                    // always ends up holding that form of the type name.
                    typeField.setText(type.getValue());
                });
            }
        }

        private void changeVisible(Set<String> mutableFields, final String propName) {
            JComponent field = form.getField(propName);
            // Hiding is done unconditionally, but showing happens only when the field exists and
            // is currently hidden.
            if (!mutableFields.contains(propName)) {
                form.setVisibleField(propName, false);
            } else if (field != null && !field.isVisible()) {
                form.setVisibleField(propName, true);
            }
        }
    }

    class ValidatorsFormFieldFactory implements FormFieldFactory<ValidatorModel> {
        private SimplePropertyForm<ValidatorModel> form;

        ValidatorsFormFieldFactory() {
        }

        @Override
        @Nullable
        public JComponent createComponent(FormPresentationModel<ValidatorModel> presentationModel, String name) {
            FormValueModel model = presentationModel.getModel(name);
            com.jgoodies.binding.value.ValueModel trigger = presentationModel.getTriggerChannel();
            // Each field commits through the presentation model's triggerCommit, so an edit
            // reaches the bean only on commit.
            Runnable doCommit = presentationModel::triggerCommit;

            JComponent component = null;

            if ("type".equals(name)) {
                STextFieldWithAutoCompletionWithPopup typeField = new STextFieldWithAutoCompletionWithPopup(ValidatorsPropertyEditor.this.project,
                        SdResourceBundle.message("ValidatorsPropertyEditor.selectType.description"));
                // Suggestions are the toString() names of the types allowed for this editor's
                // validatorsType.
                typeField.setAutoCompletionItems(StreamEx.of(ValidatorTypes.values(getValidatorsType()))
                        .map(t -> t.toString())
                        .toList());
                // Two listeners watch the type value: one toggles field visibility, the other
                // refreshes the table's type column.
                model.addModelValueChangeListener(
                        new TypeChangeListener(presentationModel, form, typeField));
                model.addModelValueChangeListener(
                        new ObjectPropertyMasterDetailsEditor.UpdateTableIdColumnListener(ValidatorsPropertyEditor.this, table));

                JFormHelper.bindAndInit((EditorTextField) typeField.getField(), model, doCommit);

                // The type field is handed to ObjectPropertyHelper.disableInheritanceField
                // together with its property name and the presentation model.
                ObjectPropertyHelper.disableInheritanceField(name, presentationModel, typeField);

                component = typeField;
            } else if ("message".equals(name)) {
                // The message field is a ScreenLocMessageField tied to the current screen; its
                // text field is bound with the trigger channel like the plain text fields.
                LocMessageField messageField = new ScreenLocMessageField(ValidatorsPropertyEditor.this.project, ValidatorsPropertyEditor.this.screen);
                JFormHelper.bind(messageField.getTextField(), model, trigger, doCommit);
                component = messageField;
            } else if ("clazz".equals(name)) {
                // The class field is a Java reference editor whose document uses
                // ValidatorsVisibilityChecker, giving class-name editing in a Java file type.
                Document document = JavaReferenceEditorUtil.createDocument("",
                        ValidatorsPropertyEditor.this.project, true, new ValidatorsVisibilityChecker());
                EditorTextField sqlTextField = new EditorTextField(document, ValidatorsPropertyEditor.this.project, StdFileTypes.JAVA);

                JFormHelper.bindAndInit(sqlTextField, model, doCommit);

                component = sqlTextField;
            } else if (Arrays.asList("integer", "fraction", "regexp", "value", "min", "max").contains(name)) {
                component = JFormHelper.createTextField(model, trigger, doCommit);
            } else if ("checkSeconds".equals(name) || "inclusive".equals(name)) {
                component = JFormHelper.createCheckBox(model);
            }

            // A name with no matching branch gets no component and no validators, and null is
            // returned.
            if (component != null) {
                Collection<ValueModelValidator> validators = createValidators(name, component, presentationModel);
                validators.forEach(model::addValidator);
            }

            return component;
        }

        private Collection<ValueModelValidator> createValidators(String name, JComponent component, FormPresentationModel<ValidatorModel> presentationModel) {
            // Two slots suffice because one name gets at most two validators: "value" gets both
            // required and integer checks, "regexp" only required, and "min" or "max" only
            // integer.
            List<ValueModelValidator> modelValidators = new ArrayList<>(2);
            if (Arrays.asList("integer", "fraction", "regexp", "value").contains(name)) {
                modelValidators.add(new RequiredValidator(MainResourceBundle.message("fieldRequiredMsg", name), component));
            }
            if (ValidatorsPropertyEditor.INTEGER_PROPS.contains(name)) {
                modelValidators.add(new IntegerValidator(MainResourceBundle.message("fieldIntegerMsg", name), component));
            }
            return modelValidators;
        }

        /**
         * Must be called before the type field is created, or its TypeChangeListener gets a null
         * form.
         */
        public void setForm(SimplePropertyForm<ValidatorModel> form) {
            this.form = form;
        }
    }
}
