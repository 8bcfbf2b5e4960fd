/*
 * Master-details editor for a component's validators list: the table shows one row per validator
 * by its type, and the details form edits the selected row's properties. activate turns the
 * current value's validator elements into row models, and buildValue copies the rows back into a
 * new validators value tied to the ancestor value. New rows start as custom validators, and the
 * message field can propose a localization key built from the component and the validator type.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiNameHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class ValidatorsPropertyEditor extends ObjectPropertyMasterDetailsEditor<ValidatorModel> {

    static final List<String> MUTABLE_COMPONENTS = Arrays.asList("clazz", "min", "max",
            "inclusive", "integer", "fraction", "regexp", "value", "checkSeconds");
    /**
     * Keys the field factory checks as integers.
     */
    static final List<String> INTEGER_PROPS = Arrays.asList("min", "max", "fraction", "integer");

    private ValidatorModel.ValidatorsType validatorsType;

    /**
     * Every key listed here is handled by the field factory; a key added here without a matching
     * branch there gets no editor.
     */
    private List<String> KNOWN_PROPERTIES = Arrays.asList(
            "type", "clazz", "message", "min", "max", "value", "fraction", "integer", "regexp",
            "inclusive", "checkSeconds");

    public ValidatorsPropertyEditor(Project project, ValidatorModel.ValidatorsType validatorsType) {
        super(project);
        this.validatorsType = validatorsType;

        // validatorsType is assigned before init() so that anything init reaches gets the set kind
        // from getValidatorsType.
        init();
    }

    final ValidatorModel.ValidatorsType getValidatorsType() {
        return validatorsType;
    }

    @Override
    protected @NotNull AbstractPropertyForm<ValidatorModel> createPropertiesForm(ValidatorModel model) {
        ValidatorsFormFieldFactory formFieldFactory = new ValidatorsFormFieldFactory(this);
        SimplePropertyForm<ValidatorModel> form = new MySimplePropertyForm(formFieldFactory);
        // The factory needs the form for the type field's change listener, so it receives it right
        // after the form is built.
        formFieldFactory.setForm(form);

        form.setBeanDataSource(model, KNOWN_PROPERTIES);
        return form;
    }

    @Override
    protected List<CubaAbstractTableModel.ColumnMetaInfo<ValidatorModel, ?>> createColumnMetaInfo() {
        return ImmutableList.of(
                new CubaAbstractTableModel.ColumnMetaInfo<>("type", ValidatorModel::getType, String.class)
        );
    }

    @Override
    protected void activate() {
        // No value means an empty table rather than an error.
        if (value == null) {
            model.setData(Collections.emptyList());
        } else {
            List<ValidatorModel> models = new ArrayList<>();
            for (ValueModel valueModel : value.getChildren()) {
                // Children of any other kind are skipped; a value with three children where one is
                // not a ValidatorElement yields two rows.
                if (valueModel instanceof ValidatorsValue.ValidatorElement) {
                    models.add(new ValidatorModel((ValidatorsValue.ValidatorElement) valueModel));
                }
            }

            model.setData(models);
        }
    }

    @Override
    protected ValueModel buildValue() {
        // Each row is copied into a new element of the same kind (custom or not) with the same XML
        // name and a copy of its property map entries. The returned value therefore shares neither
        // elements nor maps with the table rows.
        ValidatorsValue validatorsValue = new ValidatorsValue();
        // The new value keeps the same ancestor so that inherited validators still resolve against
        // it.
        validatorsValue.setAncestorModel(ancestorValue);

        for (ValidatorModel validatorModel : model.getData()) {
            ValidatorsValue.ValidatorElement validatorElement = validatorModel.getValueModel();

            String xmlName = validatorElement.getXmlName();
            ValidatorsValue.ValidatorElement element = validatorElement instanceof ValidatorsValue.CustomValidatorElement
                    ? new ValidatorsValue.CustomValidatorElement(xmlName)
                    : new ValidatorsValue.ValidatorElement(xmlName);
            element.getProperties().putAll(validatorElement.getProperties());

            validatorsValue.getChildren().add(element);
        }

        return validatorsValue;
    }

    @Override
    protected @NotNull ValidatorModel createNewItem() {
        // The element's XML name is the CUSTOM_VALIDATOR type's value.
        return new ValidatorModel(new ValidatorsValue.CustomValidatorElement(ValidatorModel.ValidatorTypes.CUSTOM_VALIDATOR.getValue()));
    }

    @Override
    protected List<String> getDefaultFocusPropertyNames() {
        // Focus goes to the type field first, since the other fields depend on the chosen type.
        return Collections.singletonList("type");
    }

    @NotNull
    protected Supplier<String> defaultKeySupplier(FormPresentationModel<ValidatorModel> model, LocMessageField field) {
        Project project = this.project;
        // The name helper is looked up once per supplier, while the type, the component id or tag
        // and the message text are read on each call.
        PsiNameHelper helper = PsiNameHelper.getInstance(project);
        return () -> {
            String type = (String) model.getValue("type");
            String tagOrId = ModelHelper.getComponentIdOrTag(component);
            String text = field.getText();
            // With an id of "ageField" and type "min" the key is "ageField.min"; without both, the
            // message text is turned into a Java identifier, and with no text either, null is
            // returned.
            if (!Strings.isNullOrEmpty(tagOrId) && !Strings.isNullOrEmpty(type))
                return tagOrId + '.' + type;
            else if (!Strings.isNullOrEmpty(text))
                return NamingUtil.convertToJavaIdentifier(text, helper);
            return null;
        };
    }
}
