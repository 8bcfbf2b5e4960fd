/*
 * Builds the bean-validation section of an attribute editor: a grid with one row per constraint
 * name allowed for the attribute's datatype, each showing the constraint's current text as a link.
 * Clicking a link opens a modal window whose form edits a fresh copy of that constraint. Only when
 * that window closes after its OK validation succeeded is the copy written into the layout's
 * working constraint and the link caption refreshed. The working constraints live in
 * layoutConstraints and reach the attribute only through commit(), which replaces same-named
 * constraints and drops disabled ones. refresh() rebuilds the grid from the same working set, and
 * onMandatoryChange switches NotNull on or off.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DecimalMinMaxConstraint;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MinMaxConstraint;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PatternConstraint;
import com.telsaria.studio.common.model.SizeConstraint;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.math.BigDecimal;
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
import java.util.regex.PatternSyntaxException;

public class BeanValidationLayout extends VerticalLayout {

    /**
     * Property id of the constraint's on/off flag; the checkbox binds to it, and the validators
     * read it so that a disabled constraint never fails validation.
     */
    private static final String ENABLED = "enabled";

    /**
     * Extra constraint names offered per basic datatype, on top of NotNull; for example Integer
     * yields NotNull, Min, Max, Digits, and a basic type missing from the map gets only NotNull.
     */
    private final static Map<Datatype, List<String>> BASIC_DATATYPE_CONSTRAINT_MAP = new ImmutableMap.Builder<Datatype, List<String>>()
            .put(Datatypes.BasicDatatype.Date, Arrays.asList("Past", "Future"))
            .put(Datatypes.BasicDatatype.DateTime, Arrays.asList("Past", "Future"))
            .put(Datatypes.BasicDatatype.String, Arrays.asList("Length", "Pattern", "Email"))
            .put(Datatypes.BasicDatatype.Integer, Arrays.asList("Min", "Max", "Digits"))
            .put(Datatypes.BasicDatatype.Long, Arrays.asList("Min", "Max", "Digits"))
            .put(Datatypes.BasicDatatype.BigDecimal, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
            .put(Datatypes.BasicDatatype.Double, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
            .build();

    private EntityAttribute entityAttribute;
    private Entity entity;
    App app;
    private Messages msg;
    /**
     * Working copies edited by the windows and onMandatoryChange; the attribute's own list changes
     * only when commit() copies these back.
     */
    private Set<Constraint> layoutConstraints = new HashSet<>();
    /**
     * Two columns, name label then link button; rows are added as addComponent fills it, and
     * column 1 takes the spare width.
     */
    private GridLayout gridLayout;
    /**
     * Kept so onMandatoryChange can update the NotNull caption; init replaces it on each rebuild
     * because NotNull is always among the names.
     */
    private Button notNullButton;

    public BeanValidationLayout(EntityAttribute entityAttribute, Entity entity, App app, Messages msg) {
        this.entityAttribute = entityAttribute;
        this.entity = entity;
        this.app = app;
        this.msg = msg;

        Label separatorLab = new Label(" ");
        separatorLab.setWidth("100%");
        separatorLab.setStyleName("descriptor-separator-lab");
        addComponent(separatorLab);
        addComponent(new Label(msg.get("BeanValidationLayout.caption")));

        gridLayout = new GridLayout(2, 1);
        gridLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.setMargin(new MarginInfo(true, false, false, false));
        gridLayout.setColumnExpandRatio(1, 1);
        addComponent(gridLayout);

        setMargin(true);
        init();
    }

    private void init() {
        List<String> constraintNames = getConstraintNames();

        // The set holds copies of the attribute's constraints, so the setEnabled(false) below and
        // later edits reach the attribute only in commit(). refresh() keeps the copies it has.
        entityAttribute.getConstraints().stream()
                .filter(c -> layoutConstraints.stream().noneMatch(l -> Objects.equals(l.getName(), c.getName())))
                .forEach(c -> layoutConstraints.add(Constraint.createCopy(c)));

        // mark not supported constraints as disabled
        layoutConstraints.stream()
                .filter(c -> !constraintNames.contains(c.getName()))
                .forEach(c -> c.setEnabled(false));

        // For each supported name, reuse the working copy with that name, or start a new
        // constraint when the attribute had none.
        for (String name : constraintNames) {
            Constraint attrConstraint = layoutConstraints.stream()
                    .filter(existing -> name.equals(existing.getName()))
                    .findFirst()
                    .orElse(Constraint.create(name));

            // A newly created constraint must join the working set so that commit() sees it;
            // commit() later drops it if it is still disabled.
            layoutConstraints.add(attrConstraint);

            Label nameLab = new Label(name);
            nameLab.setWidthUndefined();
            gridLayout.addComponent(nameLab);
            gridLayout.setComponentAlignment(nameLab, Alignment.MIDDLE_LEFT);

            // The caption is the constraint's toString(), refreshed after every committed edit.
            Button linkButton = new StudioButton(attrConstraint.toString());
            linkButton.setStyleName("link");
            // Edits a copy, so Cancel or a failed validation leaves attrConstraint untouched.
            linkButton.addClickListener((Button.ClickListener & Serializable) event -> {
                Constraint editedConstraint = Constraint.createCopy(attrConstraint);
                FormGridLayout constraintLayout = getConstraintLayout(editedConstraint);

                ConstraintParamsWindow constraintWindow = new ConstraintParamsWindow(constraintLayout, name, msg);

                // Runs on every close, whether by OK, Cancel, Esc or the window's own close
                // control; only a committed window copies its values back.
                constraintWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                    ConstraintParamsWindow window = (ConstraintParamsWindow) e.getWindow();
                    if (window.isCommitted()) {
                        attrConstraint.copyFrom(editedConstraint);
                        linkButton.setCaption(attrConstraint.toString());
                    }
                });

                constraintWindow.setModal(true);
                app.addWindow(constraintWindow);
            });
            gridLayout.addComponent(linkButton);

            if ("NotNull".equals(name)) {
                notNullButton = linkButton;
            }
        }
    }

    /**
     * NotNull is always first. A basic type adds its names from the map, and an entity-typed
     * attribute adds Size only when it has a collection type. For example, String gives NotNull,
     * Length, Pattern, Email, while a single entity reference gives just NotNull.
     */
    private List<String> getConstraintNames() {
        List<String> constraintNames = new ArrayList<>();
        constraintNames.add("NotNull");

        Datatype attributeType = entityAttribute.getType();

        if (attributeType instanceof Datatypes.BasicDatatype) {
            constraintNames.addAll(BASIC_DATATYPE_CONSTRAINT_MAP.getOrDefault(attributeType, Collections.<String>emptyList()));

        } else if (attributeType instanceof Entity
                && entityAttribute.getCollectionType() != null) {
            constraintNames.add("Size");
        }
        return constraintNames;
    }

    /**
     * Chooses the fields by constraint subclass, then places the enabled checkbox first and the
     * message field last. For example, a DigitsConstraint form shows enabled, integer, fraction
     * and message.
     */
    private FormGridLayout getConstraintLayout(Constraint constraint) {
        FormGridLayout constraintLayout = new FormGridLayout();
        constraintLayout.setMargin(true);

        List<Field> fields = new ArrayList<>();
        BeanItem<? extends Constraint> item = new BeanItem<>(constraint);

        if (constraint instanceof MinMaxConstraint) {
            fields.add(createTextField("value", item, constraint, true));

        } else if (constraint instanceof SizeConstraint) {
            Pair<TextField, TextField> pair =
                    pairFields("min", "max", item, constraint);
            fields.add(pair.first);
            fields.add(pair.second);

        } else if (constraint instanceof DecimalMinMaxConstraint) {
            TextField valueField = createTextField("value", item, constraint, true);
            valueField.addValidator(new BigDecimalValueValidator(valueField));
            fields.add(valueField);
        } else if (constraint instanceof PatternConstraint) {
            // Only the constraint named Pattern requires regexp; any other PatternConstraint
            // leaves it optional, and syntax is checked only when text is present.
            boolean required = "Pattern".equals(constraint.getName());
            TextField regexpField = createTextField("regexp", item, constraint, required);
            regexpField.addValidator(new RegexpSyntaxValidator());
            fields.add(regexpField);
        } else if (constraint instanceof DigitsConstraint) {
            Pair<TextField, TextField> pair =
                    pairFields("integer", "fraction", item, constraint);
            fields.add(pair.first);
            fields.add(pair.second);
        }

        // This checkbox has no setData, so the listener below excludes it by reference rather than
        // by property id.
        CheckBox enabledField = new CheckBox(ENABLED, item.getItemProperty(ENABLED));
        fields.add(0, enabledField);

        LocalizableTextField messageField = createMessageField(item, constraint);
        fields.add(messageField);

        // Ticking enabled re-enables each other field only if the constraint allows editing its
        // property. The property id comes from the data set in createTextField and
        // createMessageField.
        enabledField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            boolean value = Boolean.TRUE.equals(event.getProperty().getValue());
            fields.stream()
                    .filter(f -> f != enabledField)
                    .forEach(f -> {
                        Object propertyId = ((AbstractComponent) f).getData();
                        f.setEnabled(value && constraint.isEditableProperty(propertyId));
                    });
        });

        fields.forEach(constraintLayout::addField);
        return constraintLayout;
    }

    /**
     * Sets the initial enabled state by the same rule the checkbox listener applies later. It
     * stores the property id as the field's data so that listener can find it.
     */
    private TextField createTextField(String propertyId, BeanItem item, Constraint constraint, boolean required) {
        boolean enabled = constraint.isEnabled() && constraint.isEditableProperty(propertyId);
        TextField field = new TextField(propertyId, item.getItemProperty(propertyId));
        field.setData(propertyId);
        field.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Shows null as an empty box rather than the text null.
        field.setNullRepresentation("");
        field.setEnabled(enabled);

        // RequiredValidator checks the item's enabled flag, so an emptied field passes while its
        // constraint is off.
        if (required) {
            field.addValidator(new RequiredValidator(propertyId, item));
        }
        return field;
    }

    /**
     * Both fields must not be empty together while the constraint is enabled. Each field gets a
     * validator that looks at the other's stored value, and a change to one marks the other dirty,
     * so its displayed state is sent again after its partner changes.
     */
    private Pair<TextField, TextField> pairFields(String propertyIdOne, String propertyIdTwo, BeanItem item, Constraint constraint) {
        TextField fieldOne = createTextField(propertyIdOne, item, constraint, false);
        TextField fieldTwo = createTextField(propertyIdTwo, item, constraint, false);
        fieldOne.addValidator(new CrossFieldValidator(item, propertyIdOne, propertyIdTwo));
        fieldTwo.addValidator(new CrossFieldValidator(item, propertyIdTwo, propertyIdOne));
        fieldOne.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> fieldTwo.markAsDirty());
        fieldTwo.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> fieldOne.markAsDirty());
        return new Pair<>(fieldOne, fieldTwo);
    }

    /**
     * Binds to the constraint's message property. Its action opens the localized message editor on
     * the key and pack parsed from the field's current text.
     */
    private LocalizableTextField createMessageField(BeanItem item, Constraint constraint) {
        boolean enabled = constraint.isEnabled() && constraint.isEditableProperty("message");
        LocalizableTextField messageField = new LocalizableTextField("message");
        messageField.setPropertyDataSource(item.getItemProperty("message"));
        messageField.setData("message");
        messageField.setEnabled(enabled);

        // Module and default pack come from the entity; the editor window is shown only if
        // editMessage returns true.
        messageField.addAction((event, currentValue) -> {
            LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
            Module module = entity.getModule();
            String defaultMessagePack = entity.getPackageName();

            Pair<String, String> messageInfo = parseMessage(messageField.getValue(), defaultMessagePack);
            String key = messageInfo.first;
            String messagePack = messageInfo.second;

            if (messageEditor.editMessage(module, messagePack, key, false, false,
                    new MessageTemplateListener(this, messageField, messagePack, defaultMessagePack))) {
                app.showWindow(messageEditor);
            }
        });
        return messageField;
    }

    private Pair<String, String> parseMessage(String value, String defaultMessagePack) {
        if (!Strings.isNullOrEmpty(value)) {
            // Group 2 is the dotted pack before the slash; group 4 is the key, whose word runs may
            // be joined by dots or horizontal whitespace.
            String pattern = "\\{msg://(((\\w+\\.)*\\w+)/)?((\\w+[\\.\\h])*\\w+)\\}";
            Pattern p = Pattern.compile(pattern);
            Matcher matcher = p.matcher(value);

            // find() accepts a reference anywhere in the text, not only the whole value.
            if (matcher.find()) {
                String key = matcher.group(4);
                String messagePack = matcher.group(2);
                if (Strings.isNullOrEmpty(messagePack)) {
                    return new Pair<>(key, defaultMessagePack);
                }
                return new Pair<>(matcher.group(4), matcher.group(2));
            }
        }

        return new Pair<>(Strings.nullToEmpty(value), defaultMessagePack);
    }

    /**
     * The working copies survive the rebuild, so unsaved edits stay. Attribute constraints whose
     * names are not yet in the set are copied in, and support is re-evaluated against the
     * attribute's current type.
     */
    public void refresh() {
        gridLayout.removeAllComponents();
        init();
    }

    /**
     * Changes only the working NotNull copy, which reaches the attribute at commit(). The caption
     * updates so the grid matches.
     */
    public void onMandatoryChange(boolean mandatory) {
        layoutConstraints.stream()
                .filter(c -> "NotNull".equals(c.getName()))
                .findFirst()
                .ifPresent(constraint -> {
                    constraint.setEnabled(mandatory);
                    if (notNullButton != null) {
                        notNullButton.setCaption(constraint.toString());
                    }
                });
    }

    /**
     * Removing first stops duplicates by name, and copying keeps later layout edits out of the
     * attribute. The last step drops disabled ones: for example, a Pattern constraint on an
     * attribute of type Integer was disabled by init, so after commit it is gone.
     */
    public void commit() {
        // Only attribute constraints whose names also appear in the working set are replaced;
        // others stay.
        entityAttribute.getConstraints().removeIf(c -> layoutConstraints.stream().anyMatch(l -> Objects.equals(l.getName(), c.getName())));
        layoutConstraints.forEach(c -> entityAttribute.getConstraints().add(Constraint.createCopy(c)));
        entityAttribute.getConstraints().removeIf(constraint -> !constraint.isEnabled());
    }

    private class ConstraintParamsWindow extends StudioWindow {
        private FormGridLayout constraintLayout;
        private Messages msg;
        private boolean committed;

        ConstraintParamsWindow(FormGridLayout constraintLayout, String name, Messages msg) {
            this.constraintLayout = constraintLayout;
            this.msg = msg;
            setWidth(500, Sizeable.Unit.PIXELS);
            setCaption("@" + name);


            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setMargin(true);
            layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
            setContent(layout);

            layout.addComponent(constraintLayout);

            HorizontalLayout buttonsPanel = new HorizontalLayout();
            buttonsPanel.setSpacing(true);
            buttonsPanel.addComponent(createOkButton());
            buttonsPanel.addComponent(createCancelButton());

            layout.addComponent(buttonsPanel);
            layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
        }

        /**
         * OK closes the window only when every field validates. Ctrl+Enter triggers it, and it is
         * disabled in read-only mode, so nothing can be committed there.
         */
        private Button createOkButton() {
            Button okButton = new StudioButton();
            okButton.setWidthUndefined();
            okButton.setCaption(msg.get(Messages.Common.OK));
            okButton.addClickListener((Button.ClickListener & Serializable) event -> {
                if (commit()) {
                    close();
                }
            });
            addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
            okButton.setDescription("Ctrl+Enter");
            okButton.setEnabled(!app.isReadOnlyMode());
            return okButton;
        }

        /**
         * Cancel closes without setting committed, so the close listener leaves the constraint
         * unchanged.
         */
        private Button createCancelButton() {
            Button cancelButton = new StudioButton();
            cancelButton.setWidthUndefined();
            cancelButton.setCaption(msg.get(Messages.Common.CANCEL));
            cancelButton.addClickListener((Button.ClickListener & Serializable) event -> {
                close();
            });

            cancelButton.setClickShortcut(KeyCode.ESCAPE);
            cancelButton.setDescription("Esc");
            return cancelButton;
        }


        /**
         * Validates each Field met when iterating the form layout's components. The first invalid
         * one throws, its message is shown, and the window stays open with committed still false.
         */
        private boolean commit() {
            try {
                for (Component c : constraintLayout) {
                    if (c instanceof Field) {
                        ((Field)c).validate();
                    }
                }
                committed = true;
                return true;
            } catch (Validator.InvalidValueException e) {
                app.showWrapNotification(e.getMessage());
                return false;
            }
        }

        boolean isCommitted() {
            return committed;
        }
    }

    /**
     * Passes when the item's enabled flag is off, or when the value is neither null nor empty. For
     * example, an empty regexp fails only while Pattern is enabled.
     */
    private class RequiredValidator extends AbstractValidator {

        BeanItem item;

        public RequiredValidator(String fieldName, BeanItem item) {
            super(String.format("Field %s is required", fieldName));
            this.item = item;
        }

        @Override
        protected boolean isValidValue(Object value) {
            boolean enabled = Boolean.TRUE.equals(item.getItemProperty(ENABLED).getValue());
            boolean isNull = (value == null || "".equals(value));
            return !enabled || !isNull;
        }

        @Override
        public Class getType() {
            return Object.class;
        }
    }

    /**
     * Passes when the constraint is disabled, when this field's new value is non-null, or when the
     * partner property's stored value is non-null. For example, with Size min=null and max=5,
     * clearing max fails while enabled.
     */
    private class CrossFieldValidator extends AbstractValidator<String> {
        BeanItem item;
        String propertyId;
        String otherPropertyId;

        public CrossFieldValidator(BeanItem item, String propertyId, String otherPropertyId) {
            super(String.format("Either %s or %s field should be not null", propertyId, otherPropertyId));
            this.item = item;
            this.propertyId = propertyId;
            this.otherPropertyId = otherPropertyId;
        }

        @Override
        protected boolean isValidValue(String value) {
            boolean enabled = Boolean.TRUE.equals(item.getItemProperty(ENABLED).getValue());
            Object otherValue = item.getItemProperty(otherPropertyId).getValue();
            Object propertyValue = item.getItemProperty(propertyId).getValue();
            // When the new value is null but the item still holds the old one, the property is
            // cleared first, so the partner's validator reads null from the item instead of the
            // old value.
            if (value == null && propertyValue != null) {
                // clear the stored value so that the paired field's validation sees it as empty
                item.getItemProperty(propertyId).setValue(null);
            }
            return  !enabled || value != null || otherValue != null;
        }

        @Override
        public Class<String> getType() {
            return String.class;
        }
    }

    /**
     * Skips the check while the field is disabled or empty. Otherwise the text must parse as a
     * BigDecimal: "1.5e3" passes, "abc" fails, and the message names the offending text.
     */
    private class BigDecimalValueValidator extends AbstractStringValidator {

        private TextField field;

        public BigDecimalValueValidator(TextField field) {
            super("");
            this.field = field;
        }

        @Override
        protected boolean isValidValue(String value) {
            if (field.isEnabled() && !Strings.isNullOrEmpty(value)) {
                try {
                    new BigDecimal(value);
                } catch (NumberFormatException e) {
                    setErrorMessage(String.format("Invalid value. Can't convert %s to BigDecimal.", value));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Empty input passes, since RequiredValidator handles emptiness. Otherwise the text must
     * compile as a Java regex, and the error carries the PatternSyntaxException message.
     */
    private class RegexpSyntaxValidator extends AbstractStringValidator {

        public RegexpSyntaxValidator() {
            super("");
        }

        @Override
        protected boolean isValidValue(String value) {
            if (!Strings.isNullOrEmpty(value)) {
                try {
                    Pattern.compile(value);
                } catch (PatternSyntaxException e) {
                    setErrorMessage("Invalid Java regular expression: " + e.getMessage());
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Turns a committed key into a braced reference that parseMessage can read back, adding the
     * pack only when it differs from the default.
     */
    private class MessageCommitListener implements LocMessageEditor.CommitListener {
        private Field field;
        private String messagePack;
        private String defaultMessagePack;

        public MessageCommitListener(Field field, String messagePack, String defaultMessagePack) {
            this.field = field;
            this.messagePack = messagePack;
            this.defaultMessagePack = defaultMessagePack;
        }

        @Override
        public void afterCommit(String key) {
            StringBuilder sb = new StringBuilder(key);
            if (!Objects.equals(messagePack, defaultMessagePack)) {
                sb.insert("msg://".length(), "/");
                sb.insert("msg://".length(), messagePack);
            }
            sb.insert(0, "{");
            sb.append("}");
            field.setValue(sb.toString());
        }
    }
}
