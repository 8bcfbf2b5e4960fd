/*
 * Builds a panel that lists the bean-validation constraints offered for an entity attribute's
 * type, one row per constraint with a link button captioned by the constraint. Clicking a button
 * edits a copy of the constraint in a modal dialog, and the copy's values go back into the
 * constraint only when the dialog is confirmed. The working set is seeded from the attribute's
 * constraints and is shared by the rows, refresh, setNotNullEnabled and applyConstraints.
 * applyConstraints writes the set back to the attribute and drops every disabled constraint.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.Datatype;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.DecimalMinConstraint;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PatternConstraint;
import com.telsaria.studio.common.model.RangeConstraint;
import com.telsaria.studio.common.model.SingleValueConstraint;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.MessageField;
import com.telsaria.studio.ui.common.ReferenceSelector;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.google.common.collect.ImmutableMap;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window.CloseListener;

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
     * Constraint names offered besides NotNull for each basic datatype; for example Integer yields
     * NotNull, Min, Max and Digits, and a basic type missing from the map gets only NotNull.
     */
    private static final Map<Datatype, List<String>> CONSTRAINT_TYPES = new ImmutableMap.Builder<Datatype, List<String>>()
            .put(BasicDatatype.Date, Arrays.asList("Past", "Future"))
            .put(BasicDatatype.DateTime, Arrays.asList("Past", "Future"))
            .put(BasicDatatype.String, Arrays.asList("Length", "Pattern", "Email"))
            .put(BasicDatatype.Integer, Arrays.asList("Min", "Max", "Digits"))
            .put(BasicDatatype.Long, Arrays.asList("Min", "Max", "Digits"))
            .put(BasicDatatype.BigDecimal, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
            .put(BasicDatatype.Double, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
            .build();

    private EntityAttribute attribute;
    private Entity entity;
    App app;
    private Messages messages;

    /**
     * Working set of every constraint shown or carried over; since it is a set, adding the same
     * constraint object again leaves it unchanged.
     */
    private Set<Constraint> constraints = new HashSet<>();

    private GridLayout constraintGrid;

    /**
     * Button of the NotNull row, kept so setNotNullEnabled can refresh its caption; each rebuild
     * replaces it.
     */
    private Button notNullButton;

    public BeanValidationLayout(EntityAttribute attribute, Entity entity, App app, Messages messages) {
        this.attribute = attribute;
        this.entity = entity;
        this.app = app;
        this.messages = messages;
        Label label = new Label(" ");
        label.setWidth("100%");
        label.setStyleName("descriptor-separator-lab");
        addComponent(label);

        addComponent(new Label(messages.getMessage("BeanValidationLayout.caption")));

        // Two columns, name label and constraint button; each addComponent fills the next cell,
        // and the grid adds rows as they are needed. Column 1 takes the spare width.
        constraintGrid = new GridLayout(2, 1);
        constraintGrid.setWidth(100.0f, Unit.PERCENTAGE);
        constraintGrid.setMargin(new MarginInfo(true, false, false, false));
        constraintGrid.setColumnExpandRatio(1, 1);
        addComponent(constraintGrid);

        setMargin(true);

        // Rows are built last, once the grid they fill has been created and added.
        buildConstraintRows();
    }

    private void buildConstraintRows() {
        List<String> names = getConstraintNames();
        // The attribute's stored constraints are added again on every build, so a refresh keeps
        // edits already made in the set.
        constraints.addAll(attribute.getConstraints());
        // Constraints not offered for the current type are disabled, so applyConstraints will
        // remove them from the attribute.
        constraints.stream()
                .filter(constraint -> !names.contains(constraint.getName()))
                .forEach(constraint -> constraint.setEnabled(false));
        for (String name: names) {

            // Reuses the constraint already in the set under this name, or creates a new one,
            // which is added so applyConstraints also sees it.
            Constraint constraint = constraints.stream()
                    .filter(c -> name.equals(c.getName()))
                    .findFirst().orElse(Constraint.create(name));
            constraints.add(constraint);

            Label label = new Label(name);
            label.setWidthUndefined();
            constraintGrid.addComponent(label);
            constraintGrid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            Button constraintButton = new StudioButton(constraint.toString());
            constraintButton.setStyleName("link");
            // The intersection cast makes the lambda serializable, like the component that holds
            // it.
            constraintButton.addClickListener((ClickListener & Serializable) clickEvent -> {
                // Edits go to a copy, so closing the dialog without confirming leaves the
                // constraint and its caption unchanged.
                Constraint editorConstraint = Constraint.copyOf(constraint);
                FormGridLayout constraintLayout = getConstraintLayout(editorConstraint);
                ConstraintDialog constraintDialog = new ConstraintDialog(this, constraintLayout, name, messages);
                constraintDialog.addCloseListener((CloseListener & Serializable) closeEvent -> {
                    ConstraintDialog dialog = (ConstraintDialog) closeEvent.getWindow();
                    if (dialog.isConfirmed()) {
                        constraint.copyFrom(editorConstraint);
                        constraintButton.setCaption(constraint.toString());
                    }
                });
                constraintDialog.setModal(true);
                app.addWindow(constraintDialog);
            });
            constraintGrid.addComponent(constraintButton);

            if ("NotNull".equals(name)) {
                notNullButton = constraintButton;
            }
        }
    }

    /**
     * Always starts with NotNull. A basic type adds its entries from the map, and an entity-typed
     * attribute with a collection type adds Size; any other type gets only NotNull.
     */
    private List<String> getConstraintNames() {

        List<String> result = new ArrayList<>();
        result.add("NotNull");
        Datatype type = attribute.getType();
        if (type instanceof BasicDatatype) {
            result.addAll(CONSTRAINT_TYPES.getOrDefault(type, Collections.emptyList()));
        }
        else if (type instanceof Entity && attribute.getCollectionType() != null) {
            result.add("Size");
        }

        return result;
    }

    /**
     * Chooses the form fields by the constraint's class, testing the branches in order; a
     * constraint that matches none of them gets only the enabled checkbox and the message field.
     * All fields are bound through one BeanItem, so typing changes the edited copy directly.
     */
    private FormGridLayout getConstraintLayout(Constraint constraint) {
        FormGridLayout layout = new FormGridLayout();
        layout.setMargin(true);

        List<Field> fields = new ArrayList<>();

        BeanItem item = new BeanItem(constraint);

        if (constraint instanceof SingleValueConstraint) {
            fields.add(createTextField("value", item, constraint, true));
        }
        else if (constraint instanceof RangeConstraint) {
            Pair<TextField, TextField> pair = createFieldPair("min", "max", item, constraint);
            fields.add(pair.first);
            fields.add(pair.second);
        }
        else if (constraint instanceof DecimalMinConstraint) {
            TextField textField = createTextField("value", item, constraint, true);
            textField.addValidator(new DecimalValueValidator(this, textField));
            fields.add(textField);
        }
        else if (constraint instanceof PatternConstraint) {
            // The regexp is required only for a constraint named Pattern; other pattern
            // constraints leave it optional.
            TextField textField = createTextField("regexp", item, constraint, "Pattern".equals(constraint.getName()));
            textField.addValidator(new PatternValidator(this));
            fields.add(textField);
        }
        else if (constraint instanceof DigitsConstraint) {
            Pair<TextField, TextField> pair = createFieldPair("integer", "fraction", item, constraint);
            fields.add(pair.first);
            fields.add(pair.second);
        }

        CheckBox checkBox = new CheckBox(ENABLED_PROPERTY, item.getItemProperty(ENABLED_PROPERTY));
        // Inserted at index 0 so the checkbox comes first in the form.
        fields.add(0, checkBox);

        MessageField messageField = createMessageField(item, constraint);
        fields.add(messageField);

        // Toggling enabled switches each other field on only if the constraint applies to that
        // field's property name, the same rule used for the initial state in createTextField and
        // createMessageField.
        checkBox.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            boolean enabled = Boolean.TRUE.equals(event.getProperty().getValue());
            fields.stream()
                    .filter(f -> f != checkBox)
                    .forEach(f -> {
                        // Each field's data holds the bean property name it was created for.
                        Object fieldName = ((AbstractComponent) f).getData();
                        f.setEnabled(enabled && constraint.isApplicableTo(fieldName));
                    });
        });

        fields.forEach(layout::addField);

        return layout;
    }

    private TextField createTextField(String name, BeanItem item, Constraint constraint, boolean require) {
        // A field starts enabled only when the constraint is enabled and applies to this property.
        boolean enabled = constraint.isEnabled() && constraint.isApplicableTo(name);

        TextField textField = new TextField(name, item.getItemProperty(name));
        textField.setData(name);
        textField.setWidth(100.0f, Unit.PERCENTAGE);
        // A null property value is displayed as empty text.
        textField.setNullRepresentation("");
        textField.setEnabled(enabled);
        if (require) {
            // The required check is added only when the caller asks for it.
            textField.addValidator(new RequiredValueValidator(this, name, item));
        }
        return textField;
    }

    /**
     * Each field of the pair gets a FieldPairValidator that looks at the other property, and a
     * change in either field marks the other dirty so it is repainted with its current validation
     * state.
     */
    private Pair<TextField, TextField> createFieldPair(String name1, String name2, BeanItem item, Constraint constraint) {
        TextField textField1 = createTextField(name1, item, constraint, false);
        TextField textField2 = createTextField(name2, item, constraint, false);

        textField1.addValidator(new FieldPairValidator(this, item, name1, name2));
        textField2.addValidator(new FieldPairValidator(this, item, name2, name1));

        textField1.addValueChangeListener((ValueChangeListener & Serializable) valueChangeEvent ->
                textField2.markAsDirty()
        );
        textField2.addValueChangeListener((ValueChangeListener & Serializable) valueChangeEvent ->
                textField1.markAsDirty()
        );

        return new Pair<>(textField1, textField2);
    }

    /**
     * Message field bound to the constraint's message property; clicking it opens a reference
     * selector for the message key typed so far.
     */
    private MessageField createMessageField(BeanItem item, Constraint constraint) {
        String name = "message";
        boolean enabled = constraint.isEnabled() && constraint.isApplicableTo(name);

        MessageField messageField = new MessageField(name);
        messageField.setPropertyDataSource(item.getItemProperty(name));
        messageField.setData(name);
        messageField.setEnabled(enabled);

        messageField.setClickAction((event, value) -> {
            ReferenceSelector referenceSelector = app.getBean(ReferenceSelector.class);

            Module module = entity.getModule();
            String entityPackage = entity.getPackageName();
            // Parses the current text into key and package, falling back to the entity's package.
            Pair<String, String> pair = parseMessageKey(messageField.getText(), entityPackage);

//          messageField can enter value of contain several words divided by spaces
            String key = pair.first;
            String messagePackage = pair.second;

            if (referenceSelector.select(module, messagePackage, key, false, false,
                    new ImportCallback(this, messageField, messagePackage, entityPackage))) {
                app.showWindow(referenceSelector);
            }
        });

        return messageField;

    }

    // Splits a {msg://package/key} reference into key and package, falling back to the given package
    private Pair<String, String> parseMessageKey(String value, String defaultPackage) {
        if (!Strings.isNullOrEmpty(value)) {
            Pattern pattern = Pattern.compile("\\{msg://(((\\w+\\.)*\\w+)/)?((\\w+[\\.\\h])*\\w+)\\}");
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                String key = matcher.group(4);
                // With no package part the caller's default package is used.
                if (Strings.isNullOrEmpty(matcher.group(2))) {
                    return new Pair<>(key, defaultPackage);
                } else {
                    return new Pair<>(matcher.group(4), matcher.group(2));
                }
            }
        }

        // Text that is empty or has no reference in it becomes the whole key, with null turned
        // into an empty string, under the default package.
        return new Pair<>(Strings.nullToEmpty(value), defaultPackage);
    }

    /**
     * Clears the grid and builds the rows again from the attribute's current type; the constraint
     * set is kept, so earlier edits survive.
     */
    public void refresh() {
        constraintGrid.removeAllComponents();
        buildConstraintRows();
    }

    /**
     * Sets the enabled flag of the NotNull constraint in the set and updates its button caption;
     * if no NotNull constraint is present nothing happens.
     */
    public void setNotNullEnabled(boolean value) {
        constraints.stream()
                .filter(constraint -> "NotNull".equals(constraint.getName()))
                .findFirst()
                .ifPresent(constraint -> {
                    constraint.setEnabled(value);
                    if (notNullButton != null) {
                        notNullButton.setCaption(constraint.toString());
                    }
                });
    }

    /**
     * Adding the whole set and then removing every disabled constraint leaves the attribute with
     * enabled constraints only, including any it held before that are now disabled.
     */
    public void applyConstraints() {
        attribute.getConstraints().addAll(constraints);
        attribute.getConstraints().removeIf(constraint -> !constraint.isEnabled());
    }
}
