/*
 * Builds the bean-validation section of an attribute editor: one row for each constraint that fits
 * the attribute's type, each with a label and a link button captioned with the constraint's text.
 * The layout edits its own set of copied constraints. Clicking a link edits a further copy in a
 * modal ConstraintWindow, and that copy is written back only when the window closes confirmed.
 * Nothing reaches the attribute until saveConstraints copies the set back. refresh rebuilds the
 * rows from the same set, so unsaved edits survive it, and setNotNullEnabled lets other code
 * toggle the NotNull row.
 */
package com.telsaria.studio.ui.attribute;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DecimalConstraint;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PatternConstraint;
import com.telsaria.studio.common.model.RangeConstraint;
import com.telsaria.studio.common.model.ValueConstraint;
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
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConstraintEditorLayout extends VerticalLayout {
    private static final String ENABLED_PROPERTY = "enabled";
    /**
     * Extra constraint names for each data type, listed after the NotNull that every attribute
     * gets; a data type missing from this map adds no names.
     */
    private static final Map<AttributeType, List<String>> CONSTRAINT_OPTIONS = new ImmutableMap.Builder<AttributeType, List<String>>()
            .put(DataType.DATE, Arrays.asList("Past", "Future"))
            .put(DataType.DATE_TIME, Arrays.asList("Past", "Future"))
            .put(DataType.STRING, Arrays.asList("Length", "Pattern", "Email"))
            .put(DataType.INTEGER, Arrays.asList("Min", "Max", "Digits"))
            .put(DataType.LONG, Arrays.asList("Min", "Max", "Digits"))
            .put(DataType.BIG_DECIMAL, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
            .put(DataType.DOUBLE, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
            .build();

    private Attribute attribute;
    private EntityModel metadataEntity;
    App app;
    private Messages messages;

    /**
     * Working copies, never the attribute's own objects; the set is kept across refresh calls and
     * is written back only by saveConstraints.
     */
    private Set<Constraint> constraints = new HashSet<>();
    private GridLayout grid;
    /**
     * Link button of the most recently built NotNull row, used by setNotNullEnabled to update its
     * caption. populate always builds a NotNull row, so this is set once the constructor returns.
     */
    private Button notNullButton;

    public ConstraintEditorLayout(Attribute attribute, EntityModel metadataEntity, App app, Messages messages) {
        this.attribute = attribute;
        this.metadataEntity = metadataEntity;
        this.app = app;
        this.messages = messages;

        Label separator = new Label(" ");
        separator.setWidth("100%");
        separator.setStyleName("descriptor-separator-lab");
        addComponent(separator);

        Label title = new Label(messages.getMessage("BeanValidationLayout.caption"));
        addComponent(title);

        // Two columns, label then link button; rows are added as components fill the grid, and
        // only the button column stretches.
        grid = new GridLayout(2, 1);
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.setMargin(new MarginInfo(true, false, false, false));
        grid.setColumnExpandRatio(1, 1.0f);

        addComponent(grid);

        setMargin(true);

        populate();
    }

    /**
     * Fills the grid from the working set; the constructor calls it once, and refresh calls it
     * again after emptying the grid.
     */
    private void populate() {
        List<String> names = applicableConstraintNames();
        // Copies of the attribute's constraints go into the working set before rows are built, so the
        // lookup below finds and reuses them. refresh calls this method again on the same set.
        attribute.getConstraints().stream()
                .filter(c -> constraints.stream().noneMatch(w -> Objects.equals(w.getName(), c.getName())))
                .forEach(c -> constraints.add(Constraint.copyOf(c)));

        // constraints that don't apply to the attribute type are disabled
        constraints.stream()
                .filter(c -> !names.contains(c.getName()))
                .forEach(c -> c.setEnabled(false));

        // Each applicable name reuses the working constraint of that name or gets a new one from
        // Constraint.create, so the rows follow the order given by applicableConstraintNames.
        for (String name : names) {
            Constraint constraint = constraints.stream()
                    .filter(c -> name.equals(c.getName()))
                    .findFirst()
                    .orElse(Constraint.create(name));
            // New constraints enter the working set here, so saveConstraints and setNotNullEnabled
            // see them even if they are never edited.
            constraints.add(constraint);

            Label label = new Label(name);
            label.setWidthUndefined();
            grid.addComponent(label);
            grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            Button linkButton = new StudioButton(constraint.toString());
            linkButton.setStyleName("link");

            linkButton.addClickListener((Button.ClickListener & Serializable) event -> {
                // The dialog edits a copy, so cancelling leaves the row's constraint and caption
                // unchanged.
                Constraint originalConstraint = Constraint.copyOf(constraint);

                FormGridLayout constraintLayout = buildConstraintForm(originalConstraint);
                ConstraintWindow constraintWindow = new ConstraintWindow(this, constraintLayout, name, messages);

                constraintWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                    if (((ConstraintWindow) e.getWindow()).isConfirmed()) {
                        // Only a confirmed close copies the edited values back and re-captions the
                        // button from the updated toString.
                        constraint.copyFrom(originalConstraint);
                        linkButton.setCaption(constraint.toString());
                    }
                });

                constraintWindow.setModal(true);
                app.addWindow(constraintWindow);
            });
            grid.addComponent(linkButton);

            if ("NotNull".equals(name)) {
                notNullButton = linkButton;
            }
        }
    }

    /**
     * NotNull always comes first. A STRING attribute gives NotNull, Length, Pattern and Email. An
     * entity reference adds Size only when it has a collection type, and any other type gives just
     * NotNull.
     */
    private List<String> applicableConstraintNames() {
        List<String> names = new ArrayList<>();
        names.add("NotNull");
        AttributeType type = attribute.getType();
        if (type instanceof DataType) {
            names.addAll(CONSTRAINT_OPTIONS.getOrDefault(type, Collections.emptyList()));
        } else if (type instanceof EntityModel) {
            if (attribute.getCollectionType() != null) {
                names.add("Size");
            }
        }
        return names;
    }

    /**
     * The form is bound through a BeanItem to the given copy, so field edits write straight into
     * it. The value fields depend on the constraint's subclass. Every form gets an enabled
     * checkbox first and a message field last, and the other fields start enabled only if the
     * constraint is enabled.
     */
    private FormGridLayout buildConstraintForm(Constraint constraint) {
        FormGridLayout layout = new FormGridLayout();
        layout.setMargin(true);
        List<Field> fields = new ArrayList<>();
        boolean isEnabled = constraint.isEnabled();

        BeanItem<Constraint> constraintItem = new BeanItem<>(constraint);
        if (constraint instanceof ValueConstraint) {
            TextField valueField = createTextField("value", constraintItem, isEnabled, true);
            fields.add(valueField);

        } else if (constraint instanceof RangeConstraint) {
            Pair<TextField, TextField> pair = createRangeFields("min", "max", constraintItem, isEnabled);
            fields.add(pair.first);
            fields.add(pair.second);

        } else if (constraint instanceof DecimalConstraint) {
            TextField valueField = createTextField("value", constraintItem, isEnabled, true);
            valueField.addValidator(new DecimalValidator(this));
            fields.add(valueField);

        } else if (constraint instanceof PatternConstraint) {
            // The simple name of java.util.regex.Pattern is "Pattern", so the regexp is required
            // only for the constraint named Pattern; other pattern constraints may leave it empty.
            boolean requiredField = Pattern.class.getSimpleName().equals(constraint.getName());
            TextField regexpField = createTextField("regexp", constraintItem, isEnabled, requiredField);
            regexpField.addValidator(new PatternValidator(this));
            fields.add(regexpField);

        } else if (constraint instanceof DigitsConstraint) {
            Pair<TextField, TextField> pair = createRangeFields("integer", "fraction", constraintItem, isEnabled);
            fields.add(pair.first);
            fields.add(pair.second);

        }

        CheckBox enabled = new CheckBox(ENABLED_PROPERTY, constraintItem.getItemProperty(ENABLED_PROPERTY));
        fields.add(0, enabled);

        fields.add(createMessageField(constraintItem, isEnabled));

        // Toggling the checkbox enables or disables every other field of this form, matching the
        // initial state taken from isEnabled.
        enabled.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            boolean checkboxValue = Boolean.TRUE.equals(e.getProperty().getValue());
            fields.stream()
                    .filter(f -> f != enabled)
                    .forEach(f -> f.setEnabled(checkboxValue));
        });

        fields.forEach(layout::addField);

        return layout;
    }

    /**
     * Binds the field to one bean property, and a null value shows as empty text. A required field
     * also gets an ItemValidator for that property and item.
     */
    private TextField createTextField(String property, BeanItem<Constraint> item, boolean isEnabled, boolean required) {
        TextField textField = new TextField(property, item.getItemProperty(property));
        textField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        textField.setNullRepresentation("");
        textField.setEnabled(isEnabled);

        if (required) {
            textField.addValidator(new ItemValidator(this, property, item));
        }

        return textField;
    }

    private Pair<TextField, TextField> createRangeFields(String minProperty, String maxProperty,
                                                         BeanItem<Constraint> item, boolean isEnabled) {
        TextField minField = createTextField(minProperty, item, isEnabled, false);
        TextField maxField = createTextField(maxProperty, item, isEnabled, false);

        // Each bound gets a RangeValidator with its own property first and the other bound's
        // property second, so each side is checked against the other.
        minField.addValidator(new RangeValidator(this, item, minProperty, maxProperty));
        maxField.addValidator(new RangeValidator(this, item, maxProperty, minProperty));

        // Changing one bound marks the other field dirty so it is sent to the client again, which
        // lets its check against the new value show.
        minField.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> maxField.markAsDirty());
        maxField.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> minField.markAsDirty());

        return new Pair<>(minField, maxField);
    }


    private LocalizableTextField createMessageField(BeanItem<Constraint> item, boolean isEnabled) {
        LocalizableTextField field = new LocalizableTextField("message");
        field.setPropertyDataSource(item.getItemProperty("message"));
        field.setEnabled(isEnabled);
        // The edit button opens the localized message editor for the entity's module. The bundle
        // and key come from the field's raw text, and the entity's package is used as the bundle
        // when no reference is found.
        field.setEditHandler((clickEvent, propertyId) -> {
            LocMessageEditor locMessageEditor = app.getBean(LocMessageEditor.class);

            Module module = metadataEntity.getModule();
            String packageName = metadataEntity.getPackageName();

            Pair<String, String> pair = parseMessageKey(field.getRawValue(), packageName);
            String messageKey = pair.first;
            String bundleName = pair.second;

            ConfirmSelectionListener listener = new ConfirmSelectionListener(this, field, bundleName);
            boolean selecting = locMessageEditor.editMessageOptions(module, bundleName, messageKey,
                    false, false, listener);
            // The editor window is shown only when editMessageOptions returns true.
            if (selecting) {
                app.showWindow(locMessageEditor);
            }
        });

        return field;
    }

    private Pair<String, String> parseMessageKey(String propertyValue, String defaultBundlePckg) {
        if (!Strings.isNullOrEmpty(propertyValue)) {
            Matcher matcher = Pattern.compile("\\{msg://((\\w+\\.)*\\w+)/((\\w+\\.)*\\w+)\\}").matcher(propertyValue);
            if (matcher.find()) {
                return new Pair<>(matcher.group(3), matcher.group(1));
            }
        }

        return new Pair<>(Strings.nullToEmpty(propertyValue), defaultBundlePckg);
    }

    /**
     * Clears and rebuilds the rows while keeping the working set, so unsaved edits stay. Attribute
     * constraints whose names are not yet in the set are copied in.
     */
    public void refresh() {
        grid.removeAllComponents();
        populate();
    }

    /**
     * Sets the flag on the working NotNull constraint and updates its button caption; nothing
     * happens if the set holds no NotNull.
     */
    public void setNotNullEnabled(boolean enabled) {
        constraints.stream()
                .filter(c -> "NotNull".equals(c.getName()))
                .findFirst()
                .ifPresent(constraint -> {
                    constraint.setEnabled(enabled);
                    if (notNullButton != null) {
                        notNullButton.setCaption(constraint.toString());
                    }
                });
    }

    /**
     * Attribute constraints that share a name with a working one are replaced by fresh copies. The
     * last pass then removes every disabled constraint, so a disabled row deletes that constraint
     * from the attribute, and attribute constraints with other names stay only if they are
     * enabled.
     */
    public void saveConstraints() {
        attribute.getConstraints().removeIf(c -> constraints.stream().anyMatch(w -> Objects.equals(w.getName(), c.getName())));
        constraints.forEach(c -> attribute.getConstraints().add(Constraint.copyOf(c)));
        attribute.getConstraints().removeIf(c -> !c.isEnabled());
    }
}
