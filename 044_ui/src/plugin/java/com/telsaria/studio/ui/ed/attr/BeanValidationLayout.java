/*
 * Builds a Vaadin panel that lists the bean-validation constraints that fit an entity attribute's
 * type. Each constraint appears as a link whose caption is the constraint's string form. Clicking
 * a link opens a modal window that edits a copy of the constraint through a BeanItem-bound form;
 * the copy is written back, and the caption updated, only when the window's OK validation passes.
 * The panel keeps its own working set of constraints, seeded from the attribute, and commit pushes
 * that set into the attribute and then drops every disabled constraint. refresh rebuilds the rows,
 * onMandatoryChange toggles NotNull, and the nested validators skip their checks while a
 * constraint is disabled.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DecimalMinMaxConstraint;
import com.telsaria.studio.backend.model.DigitsConstraint;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MinMaxConstraint;
import com.telsaria.studio.backend.model.PatternConstraint;
import com.telsaria.studio.backend.model.SizeConstraint;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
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
     * Property id of a constraint's enabled flag. It binds the form checkbox, and the validators
     * read it to decide whether to check at all.
     */
    private static final String ENABLED = "enabled";

    /**
     * Extra constraint names offered per basic datatype, after the NotNull that every attribute
     * gets. A basic type missing from this map gets only NotNull; for example, a Long attribute
     * shows NotNull, Min, Max and Digits.
     */
    private static final Map<Datatype, List<String>> BASIC_DATATYPE_CONSTRAINT_MAP = new ImmutableMap.Builder<Datatype, List<String>>()
            .put(Datatypes.BasicDatatype.Date, Arrays.asList("Past", "Future"))
            .put(Datatypes.BasicDatatype.DateTime, Arrays.asList("Past", "Future"))
            .put(Datatypes.BasicDatatype.String, Arrays.asList("Length", "Pattern", "Email"))
            .put(Datatypes.BasicDatatype.Integer, Arrays.asList("Min", "Max", "Digits"))
            .put(Datatypes.BasicDatatype.Long, Arrays.asList("Min", "Max", "Digits"))
            .put(Datatypes.BasicDatatype.BigDecimal, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
            .put(Datatypes.BasicDatatype.Double, Arrays.asList("DecimalMin", "DecimalMax", "Digits"))
            .build();

    private final MainUi mainUi;
    private final Project project;

    private EntityAttribute entityAttribute;
    private Entity entity;

    /**
     * Working set behind the grid, holding the attribute's own constraints plus any created here.
     * Edits land here and reach the attribute only through commit.
     */
    private Set<Constraint> layoutConstraints = new HashSet<>();

    private GridLayout gridLayout;
    /**
     * Link of the NotNull row, kept so onMandatoryChange can refresh its caption. Each init
     * overwrites it with the newest NotNull button.
     */
    private Button notNullButton;

    public BeanValidationLayout(EntityAttribute entityAttribute, Entity entity, MainUi mainUi) {
        this.entityAttribute = entityAttribute;
        this.entity = entity;
        this.mainUi = mainUi;
        this.project = mainUi.getProject();

        Label separatorLabel = new Label(" ");
        separatorLabel.setWidth("100%");
        separatorLabel.setStyleName("descriptor-separator-lab");
        addComponent(separatorLabel);

        Label validationCaption = new Label(EntityResourceBundle.message("BeanValidationLayout.caption"));
        addComponent(validationCaption);

        // Two columns, a name label and then a link. GridLayout fills cells in order and adds rows
        // as needed, so each constraint takes one row, and the second column takes the spare
        // width.
        gridLayout = new GridLayout(2, 1);
        gridLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.setMargin(new MarginInfo(true, false, false, false));
        gridLayout.setColumnExpandRatio(1, 1.0f);

        addComponent(gridLayout);
        setMargin(true);

        init();
    }

    private void init() {
        List<String> constraintNames = getConstraintNames();

        // The attribute's constraints are merged in again on every init, so refresh keeps
        // constraints created earlier alongside the attribute's own.
        layoutConstraints.addAll(entityAttribute.getConstraints());

        //disable constraints that don't apply to the attribute type
        layoutConstraints.stream()
                .filter(constraint -> !constraintNames.contains(constraint.getName()))
                .forEach(constraint -> constraint.setEnabled(false));

        // Reuses the first constraint in the set with this name, or else a new one. orElse builds
        // the new constraint even when a match exists, but that constraint is then discarded.
        for (String constraintName : constraintNames) {
            Constraint constraint = layoutConstraints.stream()
                    .filter(c -> constraintName.equals(c.getName()))
                    .findFirst()
                    .orElse(Constraint.create(constraintName));

            // Re-adding a constraint that is already present leaves the set unchanged. A new one
            // joins the set, and commit keeps it on the attribute only if it is enabled.
            layoutConstraints.add(constraint);

            Label constraintNameLabel = new Label(constraintName);
            constraintNameLabel.setWidthUndefined();
            gridLayout.addComponent(constraintNameLabel);
            gridLayout.setComponentAlignment(constraintNameLabel, Alignment.MIDDLE_LEFT);

            Button paramsButton = new StudioButton(constraint.toString());
            paramsButton.setStyleName("link");
            paramsButton.addClickListener((Button.ClickListener & Serializable) event -> {
                // The form edits a copy, so Cancel, Esc or any other close leaves the shown
                // constraint untouched.
                Constraint copy = Constraint.createCopy(constraint);

                FormGridLayout constraintLayout = getConstraintLayout(copy);

                ConstraintParamsWindow constraintParamsWindow = new ConstraintParamsWindow(constraintLayout,
                        constraintName);
                // Runs on every close. Only a window whose OK validation passed copies the edited
                // values back and refreshes the caption.
                constraintParamsWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                    if (((ConstraintParamsWindow) closeEvent.getWindow()).isCommitted()) {
                        constraint.copyFrom(copy);
                        paramsButton.setCaption(constraint.toString());
                    }
                });
                constraintParamsWindow.setModal(true);

                mainUi.addWindow(constraintParamsWindow);
            });

            gridLayout.addComponent(paramsButton);

            if ("NotNull".equals(constraintName)) {
                notNullButton = paramsButton;
            }
        }
    }

    /**
     * NotNull always comes first. Basic types add their entries from the map, and an entity-typed
     * attribute with a collection type adds Size. Any other type gets NotNull alone.
     */
    private List<String> getConstraintNames() {
        List<String> constraintNames = new ArrayList<>();
        constraintNames.add("NotNull");

        Datatype attributeDatatype = entityAttribute.getType();
        if (attributeDatatype instanceof Datatypes.BasicDatatype) {
            constraintNames.addAll(BASIC_DATATYPE_CONSTRAINT_MAP.getOrDefault(attributeDatatype, Collections.emptyList()));
        } else if (attributeDatatype instanceof Entity && entityAttribute.getCollectionType() != null) {
            constraintNames.add("Size");
        }

        return constraintNames;
    }

    /**
     * The constraint's class decides the type-specific fields. The enabled checkbox is then
     * inserted at index 0 and the message field appended last. Every field is bound to a property
     * of one BeanItem over the given constraint, which is the copy, so typing writes straight into
     * it.
     */
    private FormGridLayout getConstraintLayout(Constraint constraint) {
        FormGridLayout layout = new FormGridLayout();
        layout.setMargin(true);

        List<Field> fields = new ArrayList<>();

        // Initial enabled state of the fields other than the checkbox; later toggles go through
        // the checkbox listener.
        boolean enabled = constraint.isEnabled();

        BeanItem<Constraint> constraintBeanItem = new BeanItem<>(constraint);
        if (constraint instanceof MinMaxConstraint) {
            fields.add(createTextField("value", constraintBeanItem, enabled, true));
        } else if (constraint instanceof SizeConstraint) {
            Pair<TextField, TextField> pair = pairFields("min", "max", constraintBeanItem, enabled);

            fields.add(pair.first);
            fields.add(pair.second);
        } else if (constraint instanceof DecimalMinMaxConstraint) {
            TextField value = createTextField("value", constraintBeanItem, enabled, true);
            value.addValidator(new BigDecimalValueValidator());

            fields.add(value);
        } else if (constraint instanceof PatternConstraint) {
            //for an 'Email' constraint pattern text field should not be mandatory
            TextField regexp = createTextField("regexp", constraintBeanItem, enabled, "Pattern".equals(constraint.getName()));
            // The syntax check applies only to non-empty text, so the mandatory rule comes from
            // RequiredValidator alone.
            regexp.addValidator(new RegexpSyntaxValidator());

            fields.add(regexp);
        } else if (constraint instanceof DigitsConstraint) {
            Pair<TextField, TextField> pair = pairFields("integer", "fraction", constraintBeanItem, enabled);

            fields.add(pair.first);
            fields.add(pair.second);
        }

        CheckBox enabledCheckbox = new CheckBox(ENABLED, constraintBeanItem.getItemProperty(ENABLED));
        fields.add(0, enabledCheckbox);

        fields.add(createMessageField(constraintBeanItem, enabled));

        // The list is complete by the time this fires, so the message field is toggled along with
        // the type-specific fields.
        enabledCheckbox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            boolean isEnabled = Boolean.TRUE.equals(event.getProperty().getValue());

            fields.stream().filter(field -> field != enabledCheckbox)
                    .forEach(field -> field.setEnabled(isEnabled));
        });

        //noinspection unchecked
        fields.forEach(layout::addField);

        return layout;
    }

    /**
     * Null shows as empty text. When required, a RequiredValidator is added, and it only complains
     * while the constraint is enabled.
     */
    private TextField createTextField(String propertyId, BeanItem<Constraint> constraintBeanItem, boolean enabled, boolean required) {
        TextField textField = new TextField(propertyId, constraintBeanItem.getItemProperty(propertyId));
        textField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        textField.setNullRepresentation("");
        textField.setEnabled(enabled);

        if (required) {
            textField.addValidator(new RequiredValidator(propertyId, constraintBeanItem));
        }

        return textField;
    }

    /**
     * Two optional fields, at least one of which must hold a value while the constraint is
     * enabled. Each field gets a CrossFieldValidator aimed at its partner, and each value change
     * marks the partner for repaint, because the partner's validity depends on this field.
     */
    private Pair<TextField, TextField> pairFields(String propertyIdOne, String propertyIdTwo,
                                                  BeanItem<Constraint> constraintBeanItem, boolean enabled) {
        TextField textField1 = createTextField(propertyIdOne, constraintBeanItem, enabled, false);
        TextField textField2 = createTextField(propertyIdTwo, constraintBeanItem, enabled, false);

        textField1.addValidator(new CrossFieldValidator(constraintBeanItem, propertyIdOne, propertyIdTwo));
        textField2.addValidator(new CrossFieldValidator(constraintBeanItem, propertyIdTwo, propertyIdOne));

        textField1.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> textField2.markAsDirty());
        textField2.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> textField1.markAsDirty());

        return new Pair<>(textField1, textField2);
    }

    private LocalizableTextField createMessageField(BeanItem<Constraint> constraintBeanItem, boolean enabled) {
        LocalizableTextField localizableTextField = new LocalizableTextField("message");
        localizableTextField.setPropertyDataSource(constraintBeanItem.getItemProperty("message"));
        localizableTextField.setEnabled(enabled);

        // The action opens the localized-message editor for the key and pack parsed from the
        // field's current text, in the project's global module.
        localizableTextField.addAction((sender, target) -> {
            LocMessageEditor locMessageEditor = new LocMessageEditor(project);
            com.intellij.openapi.module.Module globalModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);

            String defaultMsgPack = entity.getPackageName();
            // parseMessage returns the key first and the pack second. So messagePack here holds
            // the key and msgKey holds the pack, and that pack is what goes to editMessage and to
            // the commit listener.
            Pair<String, String> nameAndPack = parseMessage(localizableTextField.getValue(), defaultMsgPack);
            String messagePack = nameAndPack.first;
            String msgKey = nameAndPack.second;

            if (locMessageEditor.editMessage(globalModule, msgKey, messagePack, false, false,
                    new MessageCommitListener(localizableTextField, msgKey, defaultMsgPack))) {
                // The editor window is shown only when editMessage returns true.
                mainUi.showWindow(locMessageEditor);
            }
        });

        return localizableTextField;
    }

    private Pair<String, String> parseMessage(String message, String defaultMsgPack) {
        if (!Strings.isNullOrEmpty(message)) {
            String LOCALIZABLE_PATTERN_0 = "\\{msg://(((\\w+\\.)*\\w+)/)?((\\w+[\\.\\h])*\\w+)\\}";

            Pattern locPattern = Pattern.compile(LOCALIZABLE_PATTERN_0);
            Matcher m = locPattern.matcher(message);
            if (m.find()) {
                String msgKey = m.group(4);
                if (Strings.isNullOrEmpty(m.group(2))) {
                    return new Pair<>(msgKey, defaultMsgPack);
                } else {
                    return new Pair<>(m.group(4), m.group(2));
                }
            }
        }
        return new Pair<>(Strings.nullToEmpty(message), defaultMsgPack);
    }

    /**
     * layoutConstraints is not cleared, so constraints made earlier survive the rebuild and are
     * matched again by name.
     */
    public void refresh() {
        gridLayout.removeAllComponents();

        init();
    }

    /**
     * Enables the first constraint named NotNull when the attribute becomes mandatory and disables
     * it otherwise. The link caption is then updated so it matches the constraint.
     */
    public void onMandatoryChange(boolean required) {
        layoutConstraints.stream()
                .filter(constraint -> "NotNull".equals(constraint.getName()))
                .findFirst()
                .ifPresent(constraint -> {
                    constraint.setEnabled(required);
                    if (notNullButton != null) {
                        notNullButton.setCaption(constraint.toString());
                    }
                });
    }

    /**
     * Adding before removing matters: working constraints that are disabled are added and then
     * dropped. Disabled constraints that were already on the attribute are dropped as well.
     */
    public void commit() {
        entityAttribute.getConstraints().addAll(layoutConstraints);
        entityAttribute.getConstraints().removeIf(constraint -> !constraint.isEnabled());
    }

    /**
     * Empty or null text passes. Any other text must parse as BigDecimal, so "1e3" passes and
     * "1,5" fails, with the message naming the rejected value.
     */
    class BigDecimalValueValidator extends AbstractStringValidator {
        public BigDecimalValueValidator() {
            super("");
        }

        @Override
        protected boolean isValidValue(String value) {
            if (!Strings.isNullOrEmpty(value)) {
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
     * Modal editor for one constraint's form. committed stays false unless OK validation succeeds,
     * and the close listener in init reads it.
     */
    class ConstraintParamsWindow extends StudioWindow {
        private FormGridLayout constraintLayout;

        private boolean committed;

        ConstraintParamsWindow(FormGridLayout constraintLayout, String constraintName) {
            super();
            this.constraintLayout = constraintLayout;
            setWidth(500, Unit.PIXELS);
            setCaption("@" + constraintName);

            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setMargin(true);
            layout.setWidth(100, Unit.PERCENTAGE);

            setContent(layout);

            layout.addComponent(constraintLayout);

            HorizontalLayout actions = new HorizontalLayout();
            actions.setSpacing(true);

            Button okButton = createOkButton();
            actions.addComponent(okButton);
            actions.addComponent(createCancelButton());

            layout.addComponent(actions);
            layout.setComponentAlignment(actions, Alignment.BOTTOM_RIGHT);
        }

        private Button createOkButton() {
            Button button = new StudioButton();
            button.setWidthUndefined();
            button.setCaption(MainResourceBundle.message(MainResourceBundle.Common.OK));
            button.addClickListener((Button.ClickListener & Serializable) event -> {
                if (commit()) {
                    close();
                }
            });

            // Ctrl+Enter runs the same commit-then-close path as clicking OK.
            addAction(new Button.ClickShortcut(button, KeyCode.ENTER, ModifierKey.CTRL));
            button.setDescription("Ctrl+Enter");
            return button;
        }

        private Button createCancelButton() {
            Button cancelBtn = new StudioButton();
            cancelBtn.setWidthUndefined();
            cancelBtn.setCaption(MainResourceBundle.message(MainResourceBundle.Common.CANCEL));
            cancelBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                close();
            });
            cancelBtn.setClickShortcut(KeyCode.ESCAPE);
            cancelBtn.setDescription("Esc");

            return cancelBtn;
        }

        /**
         * Validates each Field that is a direct child of the form and stops at the first invalid
         * one. The window then shows that message and stays open.
         */
        private boolean commit() {
            try {
                for (Component component : constraintLayout) {
                    if (component instanceof Field) {
                        ((Field) component).validate();
                    }
                }
                committed = true;
                return true;
            } catch (Validator.InvalidValueException e) {
                CubaNotificationsManager.showNotification(e.getMessage());
                return false;
            }
        }

        boolean isCommitted() {
            return committed;
        }
    }

    /**
     * A field is valid when the constraint is disabled, when its own value is set, or when the
     * partner property is set. For example, integer empty with fraction 2 passes, while both empty
     * with the constraint enabled fails with the either-or message.
     */
    class CrossFieldValidator extends AbstractValidator<Integer> {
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
        protected boolean isValidValue(Integer value) {
            boolean validationEnabled = Boolean.TRUE.equals(item.getItemProperty(ENABLED).getValue());
            Object otherValue = item.getItemProperty(otherPropertyId).getValue();

            Object propertyVal = item.getItemProperty(propertyId).getValue();
            // When the field's value is null but the bean property still holds a number, the
            // property is cleared so the partner's check sees null.
            if (value == null && propertyVal != null) {
                item.getItemProperty(propertyId).setValue(null);
            }

            return !validationEnabled || value != null || otherValue != null;
        }

        @Override
        public Class<Integer> getType() {
            return Integer.class;
        }
    }

    class MessageCommitListener implements LocMessageEditor.CommitListener {
        private Field field;
        private String messagePack;
        private String defaultMessagePack;

        public MessageCommitListener(Field field, String messagePack, String defaultMessagePack) {
            this.field = field;
            this.messagePack = messagePack;
            this.defaultMessagePack = defaultMessagePack;
        }

        @Override
        public void afterCommit(String messageKey) {
            StringBuilder msgBuilder = new StringBuilder(messageKey);
            if (!Objects.equals(messagePack, defaultMessagePack)) {
                msgBuilder.insert("msg://".length(), "/");
                msgBuilder.insert("msg://".length(), messagePack);
            }

            msgBuilder.insert(0, "{");
            msgBuilder.append("}");

            field.setValue(msgBuilder.toString());
        }
    }

    /**
     * Empty or null text passes. Other text must compile as a java.util.regex pattern, and the
     * compiler's message is shown otherwise.
     */
    class RegexpSyntaxValidator extends AbstractStringValidator {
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
     * A value is rejected only when the constraint is enabled and the value is null or an empty
     * string. getType returns Object, so every value reaches isValidValue.
     */
    class RequiredValidator extends AbstractValidator {
        BeanItem item;

        public RequiredValidator(String propertyId, BeanItem item) {
            super(String.format("Field %s is required", propertyId));
            this.item = item;
        }

        @Override
        protected boolean isValidValue(Object value) {
            boolean validationEnabled = Boolean.TRUE.equals(item.getItemProperty(ENABLED).getValue());
            boolean requiredValid = value == null || "".equals(value);
            return !validationEnabled || !requiredValid;
        }

        @Override
        public Class getType() {
            return Object.class;
        }
    }

}
