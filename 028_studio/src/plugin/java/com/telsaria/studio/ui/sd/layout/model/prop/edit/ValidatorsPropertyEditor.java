/*
 * Edits the list of validators attached to a component property in a dialog with a table of rows
 * and a per-row form. editProperty builds an indexed container with one column per validator
 * attribute, fills it from a ValidatorsValue through setValue and readAction, and shows only the
 * action and type columns. createPropertiesForm binds a form to one row: a type selector, a
 * message field, and a group of type-dependent fields whose visibility and requiredness
 * InitFieldsHelper switches using ValidatorTypes.getFieldsName. commit validates the fields,
 * rebuilds a ValidatorsValue from every row via writeItem, passes it to the commit listener and
 * closes the window. The ValidatorsType given to the constructor limits which validator kinds the
 * type selector offers.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import static com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorsPropertyEditor.ValidatorTypes.CUSTOM_VALIDATOR;
import static com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorsPropertyEditor.ValidatorTypes.DECIMAL_MAX;
import static com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorsPropertyEditor.ValidatorTypes.DECIMAL_MIN;
import static com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorsPropertyEditor.ValidatorsType.BASE_VALIDATOR_TYPE;
import static com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorsPropertyEditor.ValidatorsType.COLLECTION_VALIDATOR_TYPE;
import static com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorsPropertyEditor.ValidatorsType.CONSTRAINT_VALIDATOR_TYPE;
import static com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorsPropertyEditor.ValidatorsType.DATE_VALIDATORS_TYPE;

public class ValidatorsPropertyEditor extends PropertyValueEditorWithSplit {

    /**
     * These names serve at once as container column ids, form property ids and validator element
     * attribute names, so one string links all three.
     */
    private static final String TYPE = "type";
    private static final String CLASS = "class";
    private static final String SCRIPT_TEXT = "script-text";
    private static final String SCRIPT = "script";
    private static final String MESSAGE = "message";
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String VALUE = "value";
    private static final String FRACTION = "fraction";
    private static final String INTEGER = "integer";
    private static final String REGEXP = "regexp";
    private static final String INCLUSIVE = "inclusive";
    /**
     * Default for string columns, and the value a hidden string field is reset to when the
     * validator type changes.
     */
    private static final String EMPTY = "";
    private static final String CHECK_SECONDS = "checkSeconds";

    /**
     * Offered in the class picker of the form in this order; initClassesField counts them to size
     * the list.
     */
    static String[] standardClasses = new String[]{
            "com.telsaria.cuba.gui.components.validators.DateValidator",
            "com.telsaria.cuba.gui.components.validators.DoubleValidator",
            "com.telsaria.cuba.gui.components.validators.EmailValidator",
            "com.telsaria.cuba.gui.components.validators.IntegerValidator",
            "com.telsaria.cuba.gui.components.validators.LongValidator",
            "com.telsaria.cuba.gui.components.validators.PatternValidator",
            "com.telsaria.cuba.gui.components.validators.ScriptValidator",
    };
    /**
     * The helper keeps a back reference to this editor and reads its validatorsType,
     * mutableComponents and requiredSet.
     */
    private final InitFieldsHelper initFieldsHelper;
    private final ValidatorsType validatorsType;
    /**
     * Names of the fields whose visibility depends on the validator type, in the order
     * addMutableComponent bound them; every visibility pass walks this list.
     */
    final List<String> mutableComponents = new ArrayList<>();
    /**
     * Fields marked required by required(); changeVisible toggles requiredness only for these, so
     * a hidden required field does not block commitFields.
     */
    final Set<String> requiredSet = new HashSet<>();
    /**
     * Set by editProperty; commit hands it the rebuilt value.
     */
    private CommitListener commitListener;
    /**
     * The component whose property is edited; commitFields checks whether it is a PopupButton.
     */
    private Component component;

    public ValidatorsPropertyEditor(Project ideaProject,
                                    String ancestorName, ValidatorsType validatorsType) {
        super(ideaProject, ancestorName);
        this.validatorsType = validatorsType;
        this.initFieldsHelper = new InitFieldsHelper(this);
    }

    final ValidatorsType getValidatorsType() {
        return validatorsType;
    }

    /**
     * The type field is set up first because its change listener needs the container and item,
     * then the message field, then each type-dependent field, and finally a visibility pass in
     * INIT mode that hides fields without resetting their stored values.
     */
    @Override
    protected StudioForm createPropertiesForm(Item item) {
        final StudioForm propertiesForm = new StudioForm(item);
        final FormGridLayout container = propertiesForm.getContainer();
        final FieldGroup fieldGroup = propertiesForm.getFieldGroup();
        final PropertyField fieldType = fieldGroup.buildAndBind(TYPE, TYPE, PropertyField.class);
        initFieldsHelper.initTypesField(fieldType, fieldGroup, container, item);
        container.addField(fieldType);
        final LocalizableTextField fieldMessage = fieldGroup.buildAndBind(MESSAGE, MESSAGE, LocalizableTextField.class);
        initScreenLocalizableField(fieldMessage);
        container.addField(fieldMessage);
        // An empty message is the usual starting point, so the cursor is placed there.
        if (StringUtils.isBlank(fieldMessage.getValue()))
            fieldMessage.focus();
        PropertyField fieldClass = addMutableComponent(fieldGroup, CLASS, PropertyField.class);
        initFieldsHelper.initClassesField(fieldClass);
        container.addField(fieldClass);
        container.addField(addMutableComponent(fieldGroup, MIN, TextField.class));
        container.addField(addMutableComponent(fieldGroup, MAX, TextField.class));
        container.addField(addMutableComponent(fieldGroup, INCLUSIVE, CheckBox.class));
        // These four are required only while visible; changeVisible clears and restores the flag
        // as the type changes.
        container.addField(required(addMutableComponent(fieldGroup, INTEGER, TextField.class), INTEGER));
        container.addField(required(addMutableComponent(fieldGroup, FRACTION, TextField.class), FRACTION));
        container.addField(required(addMutableComponent(fieldGroup, REGEXP, TextField.class), REGEXP));
        container.addField(required(addMutableComponent(fieldGroup, VALUE, TextField.class), VALUE));
        container.addField(addMutableComponent(fieldGroup, CHECK_SECONDS, CheckBox.class));
        container.addField(addMutableComponent(fieldGroup, SCRIPT, TextField.class));
        container.addField(addMutableComponent(fieldGroup, SCRIPT_TEXT, TextArea.class));

        // Shows only the fields listed for the row's current type, read from its TYPE property.
        initFieldsHelper.updateMutableComponents(fieldGroup, container, item);
        return propertiesForm;
    }

    /**
     * Binds the field to the property of the same name and records it as type-dependent; the cast
     * returns it as the requested class.
     */
    public <T extends Field> T addMutableComponent(FieldGroup fieldGroup, String fieldName, Class<T> propertyType) {
        final Field field = fieldGroup.buildAndBind(fieldName, fieldName, propertyType);
        mutableComponents.add(fieldName);
        return (T) field;
    }

    /**
     * Immediate mode sends changes at once, and disallowing null setting keeps empty text as an
     * empty string. The error text uses the field's caption, and the name is recorded so the
     * required flag can later be toggled with visibility.
     */
    private TextField required(TextField textField, String fieldName) {
        textField.setImmediate(true);
        textField.setRequired(true);
        textField.setNullSettingAllowed(false);
        textField.setRequiredError(String.format("Field %s is required\n", textField.getCaption()));
        requiredSet.add(fieldName);
        return textField;
    }

    @Override
    public void setComponent(Component component) {
        this.component = component;
    }

    /**
     * Clears all rows, keeps the ancestor model, and adds a row for each ValidatorElement child
     * with consecutive ids from 0; other children are skipped without using an id, so children
     * [element, other, element] become rows 0 and 1. A null value leaves the table empty and
     * ancestorValue unchanged.
     */
    private void setValue(ValidatorsValue value) {
        container.removeAllItems();
        if (value != null) {
            ancestorValue = value.getAncestorModel();
            int idx = 0;
            for (ValueModel child : value.getChildren()) {
                if (child instanceof ValidatorsValue.ValidatorElement)
                    idx = readAction(idx, (ValidatorsValue.ValidatorElement) child);

            }
        }
    }

    /**
     * Copies one element into a new row and returns the next free id. The element itself is stored
     * in "_ITEM_" so writeItem can later write edited values back into it.
     */
    private int readAction(int idx, ValidatorsValue.ValidatorElement child) {
        final Item item = container.addItem(idx);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), child);
        FormHelper.setPropertyValue(item.getItemProperty(TYPE), child.getXmlName());
        String classValue = (String) child.getPropertyValue(CLASS);
        // A blank or whitespace-only class becomes an empty string, matching the column default.
        if (StringUtils.isBlank(classValue))
            classValue = EMPTY;
        FormHelper.setPropertyValue(item.getItemProperty(CLASS), classValue);
        FormHelper.setPropertyValue(item.getItemProperty(MESSAGE), child.getPropertyValue(MESSAGE));
        FormHelper.setPropertyValue(item.getItemProperty(MIN), child.getPropertyValue(MIN));
        FormHelper.setPropertyValue(item.getItemProperty(MAX), child.getPropertyValue(MAX));
        FormHelper.setPropertyValue(item.getItemProperty(VALUE), child.getPropertyValue(VALUE));
        FormHelper.setPropertyValue(item.getItemProperty(FRACTION), child.getPropertyValue(FRACTION));
        FormHelper.setPropertyValue(item.getItemProperty(INTEGER), child.getPropertyValue(INTEGER));
        FormHelper.setPropertyValue(item.getItemProperty(REGEXP), child.getPropertyValue(REGEXP));
        FormHelper.setPropertyValue(item.getItemProperty(SCRIPT), child.getPropertyValue(SCRIPT));
        FormHelper.setPropertyValue(item.getItemProperty(SCRIPT_TEXT), child.getPropertyValue(SCRIPT_TEXT));
        // Only decimal min and max use the inclusive flag; when the element has none it is shown
        // as true. Other rows keep the column default.
        if (DECIMAL_MAX.getValue().equals(child.getXmlName()) ||
                DECIMAL_MIN.getValue().equals(child.getXmlName())) {
            FormHelper.setPropertyValue(item.getItemProperty(INCLUSIVE), Optional.ofNullable(child.getPropertyValue(INCLUSIVE)).orElse(true));
        }
        FormHelper.setPropertyValue(item.getItemProperty(CHECK_SECONDS), child.getPropertyValue(CHECK_SECONDS));
        return ++idx;
    }

    /**
     * Nothing is written and the window stays open when field validation fails. The rows are then
     * walked in container order and each one's element is added to a fresh ValidatorsValue that
     * shares the old ancestor model.
     */
    @Override
    protected void commit() {
        if (!commitFields())
            return;
        final ValidatorsValue value = new ValidatorsValue();
        value.setAncestorModel(ancestorValue);
        for (Object itemId : container.getItemIds()) {
            final Item item = container.getItem(itemId);
            final ValidatorsValue.ValidatorElement element = writeItem(item);
            value.getChildren().add(element);
        }
        // Without a commit listener the edited value is dropped, but the window still closes.
        if (commitListener != null)
            commitListener.commitValue(value);
        close();
    }

    /**
     * After the superclass check passes, a PopupButton that already has a popup component is
     * refused with a notification; any other component, or a PopupButton without one, is accepted.
     */
    @Override
    protected boolean commitFields() {
        if (!super.commitFields()) {
            return false;
        }
        if (!(component instanceof PopupButton)
                || ((PopupButton) component).getPopupComponent() == null)
            return true;

        CubaNotificationsManager.showNotification("Can't set validator as PopupButton has popup component defined");
        return false;
    }

    /**
     * Writes each attribute column into the row's element; inclusive gets true and checkSeconds
     * false as the fourth argument, others null. TYPE is not written because the element already
     * carries its type, and a type change replaces the element.
     */
    @Override
    protected ValidatorsValue.ValidatorElement writeItem(Item item) {
        final ValidatorsValue.ValidatorElement newValue = (ValidatorsValue.ValidatorElement) item.getItemProperty("_ITEM_").getValue();
        writeProperty(CLASS, item, newValue, null);
        writeProperty(MESSAGE, item, newValue, null);
        writeProperty(SCRIPT, item, newValue, null);
        writeProperty(SCRIPT_TEXT, item, newValue, null);
        writeProperty(MIN, item, newValue, null);
        writeProperty(MAX, item, newValue, null);
        writeProperty(VALUE, item, newValue, null);
        writeProperty(FRACTION, item, newValue, null);
        writeProperty(INTEGER, item, newValue, null);
        writeProperty(REGEXP, item, newValue, null);
        writeProperty(INCLUSIVE, item, newValue, true);
        writeProperty(CHECK_SECONDS, item, newValue, false);
        return newValue;
    }

    /**
     * editorInitialized stays false while the table is rebuilt and set back to true at the end.
     * The columns must be declared before setValue, because readAction writes into them.
     */
    @Override
    public void editProperty(Object value, CommitListener commitListener) {
        this.editorInitialized = false;
        this.commitListener = commitListener;
        properties.clear();
        MainUi.getCurrentMainUi().addWindow(this);

        table.focus();
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container.addContainerProperty("_ITEM_", ValidatorsValue.ValidatorElement.class, null);
        container.addContainerProperty(TYPE, String.class, EMPTY);
        container.addContainerProperty(CLASS, String.class, EMPTY);
        container.addContainerProperty(MESSAGE, String.class, EMPTY);
        // Min and max columns hold integers with no default, unlike the string columns that
        // default to empty.
        container.addContainerProperty(MIN, Integer.class, null);
        container.addContainerProperty(MAX, Integer.class, null);
        container.addContainerProperty(VALUE, String.class, EMPTY);
        container.addContainerProperty(FRACTION, String.class, EMPTY);
        container.addContainerProperty(INTEGER, String.class, EMPTY);
        container.addContainerProperty(REGEXP, String.class, EMPTY);
        container.addContainerProperty(SCRIPT, String.class, null);
        container.addContainerProperty(SCRIPT_TEXT, String.class, null);
        // Inclusive defaults to true and checkSeconds to false, the same values writeItem and
        // changeVisible use for these flags.
        container.addContainerProperty(INCLUSIVE, Boolean.class, true);
        container.addContainerProperty(CHECK_SECONDS, Boolean.class, false);

        table.setVisibleColumns(new Object[]{"_ACTIONS_", TYPE});
        table.setColumnHeaders("", TYPE);

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth(TYPE, 190);

        setValue((ValidatorsValue) value);

        // Selects the first row when there is one.
        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());

        editorInitialized = true;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    /**
     * A new row starts as a custom validator with its own new CustomValidatorElement.
     */
    @Override
    protected Item addNewItem() {
        final Item item = super.addNewItem();
        final ValidatorsValue.CustomValidatorElement element = new ValidatorsValue.CustomValidatorElement(CUSTOM_VALIDATOR.value);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), element);
        FormHelper.setPropertyValue(item.getItemProperty(TYPE), CUSTOM_VALIDATOR.getValue());
        return item;
    }

    /**
     * CHANGE_TYPE resets the values of fields being hidden; INIT only hides them, so values loaded
     * into a row survive opening the form.
     */
    enum FieldChangeAttr {
        CHANGE_TYPE,
        INIT,
    }

    static class InitFieldsHelper {
        final ValidatorsPropertyEditor editor;

        InitFieldsHelper(ValidatorsPropertyEditor editor) {
            this.editor = editor;
        }

        /**
         * Offers only the types allowed for the editor's ValidatorsType and forbids an empty
         * selection. On change, the listener passes the chosen type's XML name to the private
         * updateMutableComponents.
         */
        final void initTypesField(PropertyField field, FieldGroup fieldGroup, FormGridLayout container, Item item) {
            final ListSelect valueField = new ListSelect();
            valueField.setImmediate(true);
            valueField.setNullSelectionAllowed(false);
            valueField.addItems((Object[]) ValidatorTypes.values((editor.getValidatorsType())));

            valueField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                final Object value = event.getProperty().getValue();
                // Ignores any selection value that is not a ValidatorTypes constant, such as null.
                if (value instanceof ValidatorTypes)
                    updateMutableComponents(fieldGroup, ((ValidatorTypes) value).getValue(), container, item);
            });

            editor.initListSelect(field, field.getPopupButton(), valueField, ValidatorTypes.values(editor.getValidatorsType()).length, "Validator type not found");
        }

        /**
         * Handles a type change: hides and resets fields that the new type does not use, then
         * replaces the row's element with a new one of that type. Values of fields still visible
         * stay in the row and are written into the new element on commit.
         */
        private void updateMutableComponents(FieldGroup fieldGroup, String value, FormGridLayout container, Item item) {
            ValidatorTypes type = ValidatorTypes.fromString(value);
            final Set<String> fieldsName = type.getFieldsName();
            editor.mutableComponents.forEach(s -> changeVisible(fieldGroup, fieldsName, s, container, FieldChangeAttr.CHANGE_TYPE));

            ValidatorsValue.ValidatorElement newValue = type == CUSTOM_VALIDATOR ? new ValidatorsValue.CustomValidatorElement(type.value)
                    : new ValidatorsValue.ValidatorElement(type.value);
            FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), newValue);
            FormHelper.setPropertyValue(item.getItemProperty(TYPE), type.getValue());
        }

        /**
         * Visibility pass for opening a form, based on the TYPE already stored in the row.
         */
        final void updateMutableComponents(FieldGroup fieldGroup, FormGridLayout container, Item item) {
            final String type = (String) item.getItemProperty(TYPE).getValue();
            final Set<String> fieldsName = ValidatorTypes.fromString(type).getFieldsName();
            editor.mutableComponents.forEach(s -> changeVisible(fieldGroup, fieldsName, s, container, FieldChangeAttr.INIT));
        }

        /**
         * The number of added classes is passed on as the list size.
         */
        final void initClassesField(PropertyField fieldClass) {
            final ListSelect classesList = new ListSelect();
            classesList.setImmediate(true);
            classesList.setNullSelectionAllowed(false);
            int propCount = 0;
            if (ValidatorsPropertyEditor.standardClasses != null)
                for (String standardClass : ValidatorsPropertyEditor.standardClasses) {
                    classesList.addItem(standardClass);
                    propCount++;
                }
            editor.initListSelect(fieldClass, fieldClass.getPopupButton(), classesList, propCount, "Validator class not found");
        }

        /**
         * Shows a field exactly when its name is in the set for the current type.
         */
        private void changeVisible(FieldGroup fieldGroup, Set<String> fieldsName, String s, FormGridLayout container, FieldChangeAttr changeAttr) {
            changeVisible(fieldGroup, s, container, changeAttr, fieldsName.contains(s));
        }

        /**
         * Showing acts only on a hidden field and restores its required flag if it is in
         * requiredSet. Hiding drops that flag and, on CHANGE_TYPE, resets the value by field type:
         * string fields to empty, boolean fields to true only for inclusive and false otherwise,
         * anything else to null. Switching from decimalMin to size therefore clears value and sets
         * inclusive back to true.
         */
        private void changeVisible(FieldGroup fieldGroup, String s, FormGridLayout container, FieldChangeAttr changeAttr, boolean value) {
            final Field field = fieldGroup.getField(s);
            if (value) {
                if (!field.isVisible()) {
                    if (editor.requiredSet.contains(s)) {
                        field.setRequired(true);
                    }
                    container.setVisibleField(field, true);
                }
            } else {
                if (editor.requiredSet.contains(s)) {
                    field.setRequired(false);
                }
                if (changeAttr == FieldChangeAttr.CHANGE_TYPE) {
                    if (field.getType() == String.class)
                        field.setValue(EMPTY);
                    else if (field.getType() == Boolean.class)
                        field.setValue(INCLUSIVE.equals(s));
                    else
                        field.setValue(null);
                }
                container.setVisibleField(field, false);
            }
        }
    }

    /**
     * Each constant pairs an XML name with the categories it is offered in. CUSTOM_VALIDATOR has
     * none but is offered everywhere, and NOT_NULL, being in BASE_VALIDATOR_TYPE, appears in every
     * category.
     */
    public enum ValidatorTypes {

        NOT_NULL("notNull", BASE_VALIDATOR_TYPE), NOT_EMPTY("notEmpty", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
        NOT_BLANK("notBlank", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
        REGEXP("regexp", CONSTRAINT_VALIDATOR_TYPE), SIZE("size", COLLECTION_VALIDATOR_TYPE, CONSTRAINT_VALIDATOR_TYPE),
        DIGITS("digits", CONSTRAINT_VALIDATOR_TYPE), DECIMAL_MIN("decimalMin", CONSTRAINT_VALIDATOR_TYPE), DECIMAL_MAX("decimalMax", CONSTRAINT_VALIDATOR_TYPE),
        NEGATIVE_OR_ZERO("negativeOrZero", CONSTRAINT_VALIDATOR_TYPE), NEGATIVE("negative", CONSTRAINT_VALIDATOR_TYPE),
        POSITIVE_OR_ZERO("positiveOrZero", CONSTRAINT_VALIDATOR_TYPE), POSITIVE("positive", CONSTRAINT_VALIDATOR_TYPE),
        MAX("max", CONSTRAINT_VALIDATOR_TYPE), MIN("min", CONSTRAINT_VALIDATOR_TYPE),
        EMAIL("email", CONSTRAINT_VALIDATOR_TYPE), FUTURE("future", DATE_VALIDATORS_TYPE),
        FUTURE_OR_PRESENT("futureOrPresent", DATE_VALIDATORS_TYPE), PAST("past", DATE_VALIDATORS_TYPE),
        PAST_OR_PRESENT("pastOrPresent", DATE_VALIDATORS_TYPE), CUSTOM_VALIDATOR("validator");

        final String value;
        private final Set<ValidatorsType> validatorsTypes;

        ValidatorTypes(String value, ValidatorsType... validatorsTypes) {
            this.value = value;
            this.validatorsTypes = new HashSet<>(Arrays.asList(validatorsTypes));
        }

        /**
         * Linear lookup by XML name; returns null when nothing matches, including for a null
         * argument.
         */
        public static ValidatorTypes fromString(String type) {
            return Arrays.stream(values())
                    .filter(typeConstraint -> typeConstraint.value.equals(type))
                    .findFirst().orElse(null);
        }

        /**
         * Keeps declaration order. For DATE_VALIDATORS_TYPE this gives NOT_NULL, FUTURE,
         * FUTURE_OR_PRESENT, PAST, PAST_OR_PRESENT and CUSTOM_VALIDATOR, six entries.
         */
        public static ValidatorTypes[] values(ValidatorsType validatorsType) {
            final List<ValidatorTypes> list = new ArrayList<>();
            for (ValidatorTypes validatorTypes : values()) {
                if (validatorTypes == CUSTOM_VALIDATOR || validatorTypes.validatorsTypes.contains(validatorsType)
                        || validatorTypes.validatorsTypes.contains(BASE_VALIDATOR_TYPE))
                    list.add(validatorTypes);
            }
            return list.toArray(new ValidatorTypes[0]);
        }

        /**
         * Names of the type-dependent fields this type shows; for example DECIMAL_MIN gives
         * inclusive and value, SIZE gives min and max, FUTURE gives checkSeconds, and NOT_NULL
         * gives an empty set, which hides them all.
         */
        public Set<String> getFieldsName() {
            final HashSet<String> strings = new HashSet<>();
            if (CUSTOM_VALIDATOR == this) {
                strings.add(CLASS);
                strings.add(SCRIPT);
                strings.add(SCRIPT_TEXT);
            }
            // Inside this enum MIN, MAX and REGEXP name the enum constants, so the outer string
            // constants must be qualified with the class name.
            if (SIZE == this) {
                strings.add(ValidatorsPropertyEditor.MIN);
                strings.add(ValidatorsPropertyEditor.MAX);
            } else if (DECIMAL_MAX == this || DECIMAL_MIN == this)
                strings.add(INCLUSIVE);
            else if (DIGITS == this) {
                strings.add(INTEGER);
                strings.add(FRACTION);
            } else if (REGEXP == this)
                strings.add(ValidatorsPropertyEditor.REGEXP);
            if (MIN == this || MAX == this ||
                    DECIMAL_MAX == this || DECIMAL_MIN == this)
                strings.add(VALUE);
            if (validatorsTypes.contains(DATE_VALIDATORS_TYPE)) {
                strings.add(CHECK_SECONDS);
            }
            return strings;
        }

        public String getValue() {
            return value;
        }

        /**
         * The XML name serves as the list selector caption for each type.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Categories of edited property that decide which validator types the type selector offers.
     */
    public enum ValidatorsType {
        DATE_VALIDATORS_TYPE, CONSTRAINT_VALIDATOR_TYPE, BASE_VALIDATOR_TYPE, COLLECTION_VALIDATOR_TYPE
    }

    /**
     * The title is shown as the window caption.
     */
    @Override
    public void setTitle(String title) {
        setCaption(title);
    }
}
