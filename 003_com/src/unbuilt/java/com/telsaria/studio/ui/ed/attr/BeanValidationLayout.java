/*
 * Builds an attribute-editor panel that lists each validation constraint applicable to the
 * attribute's type as a row with a label and a link button. Clicking a button edits a copy of the
 * constraint in a ConstraintParamsWindow. The copy is written back only if the window closes after
 * a successful OK. All constraints live in one set, made from the attribute's own constraints plus
 * new ones for applicable names. saveConstraints then merges the set into the attribute and drops
 * every disabled entry. refresh rebuilds the rows from the same set.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DecimalConstraint;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PatternConstraint;
import com.telsaria.studio.common.model.RangeConstraint;
import com.telsaria.studio.common.model.SingleValueConstraint;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeanValidationLayout extends VerticalLayout {

    private static final String ENABLED_PROPERTY = "enabled";

    /**
     * Types missing from this map get only NotNull, apart from entity collections, which also get
     * Size.
     */
    private static final Map<DataType, List<String>> CONSTRAINT_NAMES_BY_TYPE =
            new ImmutableMap.Builder<DataType, List<String>>()
                    .put(Datatypes.BasicDatatype.Date, Arrays.asList("Past", "Future"))
                    .put(Datatypes.BasicDatatype.DateTime, Arrays.asList("Past", "Future"))
                    .put(Datatypes.BasicDatatype.String, Arrays.asList("Length", "Pattern", "Email"))
                    .put(Datatypes.BasicDatatype.Integer, Arrays.asList("Min", "Max", "Digits"))
                    .put(Datatypes.BasicDatatype.Long, Arrays.asList("Min", "Max", "Digits"))
                    .put(Datatypes.BasicDatatype.BigDecimal, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
                    .put(Datatypes.BasicDatatype.Double, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
                    .build();

    private EntityAttribute attribute;
    private Entity entity;
    App app;
    private Messages messages;

    /**
     * Holds the attribute's constraints, disabled ones included, until saveConstraints writes the
     * enabled ones back.
     */
    private Set<Constraint> constraints = new HashSet<>();

    private GridLayout grid;
    /**
     * Kept so that setNotNullEnabled can refresh the NotNull caption.
     */
    private Button notNullButton;

    public BeanValidationLayout(EntityAttribute attribute, Entity entity, App app, Messages messages) {
        this.attribute = attribute;
        this.entity = entity;
        this.app = app;
        this.messages = messages;

        Label l = new Label(" ");
        l.setWidth("100%");
        l.setStyleName("descriptor-separator-lab");
        addComponent(l);
        Label label = new Label(messages.getMessage("BeanValidationLayout.caption"));
        addComponent(label);

        // Two columns: the label goes in column 0 and the button in the expanding column 1, and
        // every addComponent pair fills one row.
        grid = new GridLayout(2, 1);
        grid.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        grid.setMargin(new MarginInfo(true, false, false, false));
        grid.setColumnExpandRatio(1, 1);
        addComponent(grid);

        setMargin(true);


        buildConstraintRows();
    }

    /**
     * Builds one grid row per applicable name, in getApplicableConstraintNames order.
     */
    private void buildConstraintRows() {
        List<String> names = getApplicableConstraintNames();

        // disable constraints that don't apply to the attribute type
        constraints.addAll(attribute.getConstraints());
        // Disabling rather than removing keeps these constraints in the set, and saveConstraints
        // later strips them from the attribute.
        constraints.stream()
                .filter(constraint -> !names.contains(constraint.getName()))
                .forEach(constraint -> constraint.setEnabled(false));

        for (String name : names) {
            // An existing constraint with this name is reused. Otherwise a fresh one is created
            // and added to the set, so it gets saved if the user enables it.
            Constraint constraint = constraints.stream()
                    .filter(c -> name.equals(c.getName()))
                    .findFirst()
                    .orElse(Constraint.create(name));
            constraints.add(constraint);

            Label label = new Label(name);
            label.setWidthUndefined();
            grid.addComponent(label);
            grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            StudioButton button = new StudioButton(constraint.toString());
            button.setStyleName("link");

            button.addClickListener((Button.ClickListener & Serializable) event -> {
                // new temp copy object to edit in window
                Constraint constraintCopy = Constraint.copyOf(constraint);

                FormGridLayout form = createConstraintLayout(constraintCopy);

                ConstraintParamsWindow windowObject = new ConstraintParamsWindow(this, form, name, messages);
                windowObject.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                    ConstraintParamsWindow window = (ConstraintParamsWindow) closeEvent.getWindow();
                    // isValid is true only after OK passed validation, so every other way of
                    // closing discards the copy.
                    if (window.isValid()) {
                        constraint.copyFrom(constraintCopy);
                        button.setCaption(constraint.toString());
                    }
                });
                windowObject.setModal(true);
                app.addWindow(windowObject);
            });

            grid.addComponent(button);

            if ("NotNull".equals(name)) {
                notNullButton = button;
            }
        }
    }

    /**
     * NotNull always comes first. An Integer attribute, for example, yields NotNull, Min, Max,
     * Digits.
     */
    private List<String> getApplicableConstraintNames() {
        List<String> result = new ArrayList<>();
        result.add("NotNull");

        DataType type = attribute.getType();

        if (type instanceof Datatypes.BasicDatatype) {
            result.addAll(CONSTRAINT_NAMES_BY_TYPE.getOrDefault(type, Collections.emptyList()));
        } else if (type instanceof Entity && attribute.getCollectionType() != null) {
            result.add("Size");
        }

        return result;
    }

    /**
     * Chooses the fields from the constraint's subclass, all bound to a BeanItem over the copy.
     * The "enabled" checkbox goes at index 0 and the message field goes last. Fields start
     * disabled when the constraint is disabled.
     */
    private FormGridLayout createConstraintLayout(Constraint constraint) {
        FormGridLayout form = new FormGridLayout();
        form.setMargin(true);

        List<Field> constraintFields = new ArrayList<>();
        boolean enabled = constraint.isEnabled();
        BeanItem<Constraint> item = new BeanItem<>(constraint);
        if (constraint instanceof SingleValueConstraint) {
            constraintFields.add(createTextField("value", item, enabled, true));
        } else if (constraint instanceof RangeConstraint) {
            Pair<TextField, TextField> fieldPair = createFieldPair("min", "max", item, enabled);
            constraintFields.add(fieldPair.a);
            constraintFields.add(fieldPair.b);
        } else if (constraint instanceof DecimalConstraint) {
            TextField field = createTextField("value", item, enabled, true);
            field.addValidator(new DecimalStringValidator(this));
            constraintFields.add(field);
        } else if (constraint instanceof PatternConstraint) {
            // The default-message validator is added only when the constraint is named "Pattern".
            TextField field = createTextField("regexp", item, enabled, "Pattern".equals(constraint.getName()));
            field.addValidator(new RegexpValidator(this));
            constraintFields.add(field);
        } else if (constraint instanceof DigitsConstraint) {
            Pair<TextField, TextField> fieldPair = createFieldPair("integer", "fraction", item, enabled);
            constraintFields.add(fieldPair.a);
            constraintFields.add(fieldPair.b);
        }

        CheckBox enabledCheckBox = new CheckBox(ENABLED_PROPERTY, item.getItemProperty(ENABLED_PROPERTY));
        constraintFields.add(0, enabledCheckBox);
        constraintFields.add(createMessageField(item, enabled));

        // Toggling the checkbox enables or disables every other field in the list, including the
        // message field.
        enabledCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            boolean valueEnabled = Boolean.TRUE.equals(event.getProperty().getValue());
            constraintFields.stream()
                    .filter(field -> field != enabledCheckBox)
                    .forEach(field -> field.setEnabled(valueEnabled));
        });

        constraintFields.forEach(form::addField);

        return form;
    }

    private TextField createTextField(String propertyName, BeanItem<Constraint> item, boolean enabled, boolean setDefaultValidationErrorMessage) {
        TextField field = new TextField(propertyName, item.getItemProperty(propertyName));
        field.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        // A null bean value is shown as empty text.
        field.setNullRepresentation("");
        field.setEnabled(enabled);

        if (setDefaultValidationErrorMessage) {
            field.addValidator(new DefaultErrorMessageValidator(this, propertyName, item));
        }

        return field;
    }

    private Pair<TextField, TextField> createFieldPair(String property1, String property2,
                                                       BeanItem<Constraint> item, boolean enabled) {
        final TextField fld1 = createTextField(property1, item, enabled, false);
        final TextField fld2 = createTextField(property2, item, enabled, false);

        // Each validator gets its own property first, so it can clear that property when its field
        // is empty and check the other property for a value.
        fld1.addValidator(new EitherFieldValidator(this, item, property1, property2));
        fld2.addValidator(new EitherFieldValidator(this, item, property2, property1));

        // force validation for another field
        fld1.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> fld2.markAsDirty());
        // The validators read each other's property through the shared item, so a change in one
        // field can change whether the other one is valid.
        fld2.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> fld1.markAsDirty());

        return new Pair<TextField, TextField>(fld1, fld2);
    }

    private LocalizableTextField createMessageField(BeanItem<Constraint> item, boolean enabled) {
        LocalizableTextField messageField = new LocalizableTextField("message");
        messageField.setPropertyDataSource(item.getItemProperty("message"));
        messageField.setEnabled(enabled);
        // Parses the current raw key into a key and a pack, opens the message editor with them,
        // and shows the editor only if openMessage returns true.
        messageField.setEditHandler((event, newValue) -> {
            LocMessageEditor messageEditor = app.createComponent(LocMessageEditor.class);
            Module module = entity.getModule();
            String entityPackage = entity.getPackageName();
            Pair<String, String> keyPackage = splitMessageKey(messageField.getRawValue(), entityPackage);
            String msgPack = keyPackage.b;
            String msgKey = keyPackage.a;
            // The listener receives the parsed pack and the entity package, so a pack equal to the
            // entity package is left out of the rewritten key.
            if (messageEditor.openMessage(module, msgPack, msgKey, false, false, new MessageTemplateListener(this,messageField, msgPack, entityPackage))) {
                app.showWindow(messageEditor);
            }
        });
        return messageField;
    }

    // converts {msg://someData/com.a.b.e.EntityName.attributeName} to ('com.a.b.e.EntityName.attributeName', 'someData')
    private Pair<String, String> splitMessageKey(String key, String anotherPackage) {
        if (!Strings.isNullOrEmpty(key)) {
            // Group 2 is the optional dotted pack before "/", and group 4 is the key. Key segments
            // may be separated by "." or horizontal whitespace.
            String regex = "\\{msg://(((\\w+\\.)*\\w+)/)?((\\w+[\\.\\h])*\\w+)\\}";
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(key);
            if (m.find()) {
                String keyName = m.group(4);
                if (Strings.isNullOrEmpty(m.group(2)))
                    return new Pair<String, String>(keyName, anotherPackage);
                else return new Pair<String, String>(m.group(4), m.group(2));
            }
        }
        // Text that does not match, such as "Hello", is returned whole with anotherPackage, and
        // null becomes an empty key.
        return new Pair<String, String>(Strings.nullToEmpty(key), anotherPackage);
    }

    /**
     * The constraint set is kept, so edits made so far survive a rebuild, and the attribute's
     * constraints are merged in again.
     */
    public void refresh() {
        grid.removeAllComponents();
        buildConstraintRows();
    }

    /**
     * This does nothing if no NotNull constraint is in the set. Once the rows are built, one
     * always is.
     */
    public void setNotNullEnabled(boolean enabled) {
        constraints.stream()
                .filter(constraint -> "NotNull".equals(constraint.getName()))
                .findFirst()
                .ifPresent(constraint -> {
                    constraint.setEnabled(enabled);

                    if (notNullButton != null) {
                        notNullButton.setCaption(constraint.toString());
                    }
                });
    }

    /**
     * The attribute first gains every constraint in the set, including new ones, and then loses
     * all disabled ones, including those disabled because they do not fit the attribute's type.
     */
    public void saveConstraints() {
        attribute.getConstraints().addAll(constraints);

        // remove disabled constraints from the attribute
        attribute.getConstraints().removeIf(constraint -> !constraint.isEnabled());
    }
}
