/*
 * Creates the input component for each constraint property shown in ConstraintForm and attaches
 * the validators that decide whether the dialog accepts the input. The property name selects the
 * widget: a checkbox for enabled, a localized message field for message, a decimal or long field
 * for value, cross-checked integer pairs for min/max and integer/fraction, and a text field for
 * regexp. Each field starts enabled or disabled to match the constraint, and toggling the checkbox
 * switches the other fields. The owner must be set before enabled changes, because the listener
 * reads it; ConstraintForm sets it in its constructor.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.DecimalMinMaxConstraint;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import javax.swing.JComponent;
import javax.swing.JTextField;

class ConstraintFormFieldFactory implements FormFieldFactory<Constraint> {

    private Project project;
    /**
     * Used to build the message key and to supply the default message pack from its package name.
     */
    Entity entity;
    private EntityAttribute attribute;
    /**
     * Set through setOwner and read by the checkbox listener and the message commit listener.
     */
    ConstraintForm owner;
    private String constraintName;

    ConstraintFormFieldFactory(Project project, Entity entity, EntityAttribute attribute, String name) {
        this.project = project;
        this.entity = entity;
        this.attribute = attribute;
        this.constraintName = name;
    }

    @Override
    public JComponent createComponent(FormPresentationModel<Constraint> presentationModel, String fieldName) {
        FormValueModel valueModel = presentationModel.getModel(fieldName);

        JComponent field;

        ValueModel triggerChannel = presentationModel.getTriggerChannel();
        Runnable triggerCommit = presentationModel::triggerCommit;

        Constraint constraint = presentationModel.getBean();
        boolean enabled = constraint.isEnabled();

        if ("enabled".equals(fieldName)) {
            field = JFormHelper.createCheckBox(valueModel);

            // owner is read when the event fires, not at this point, so the field list is complete
            // by the time it is used.
            valueModel.addModelValueChangeListener(evt -> onCheckBoxValueChanged(owner.getAllFields(), field, evt));
        } else if ("message".equals(fieldName)) {
            field = createMessageField(valueModel, triggerChannel, triggerCommit, enabled);
        } else if ("value".equals(fieldName)) {
            // Decimal bounds keep their value as text checked by BigDecimalValueValidator, while
            // the other value constraints use a long field.
            if (constraint instanceof DecimalMinMaxConstraint) {
                field = JFormHelper.createTextField(valueModel, triggerChannel, triggerCommit);
                valueModel.addValidator(new BigDecimalValueValidator(field));
            } else {
                field = JFormHelper.createLongField(valueModel);
            }

            field.setEnabled(enabled);
            // The value is required while the constraint is enabled.
            valueModel.addValidator(new RequiredValidator(fieldName, constraint, field));

        } else if ("min".equals(fieldName)) {
            // Each field of the pair validates against the other field's model, so clearing both
            // fields of an enabled pair reports an error on each.
            field = pairedIntegerField(valueModel, presentationModel.getModel("max"), fieldName, "max", constraint, enabled);
        } else if ("max".equals(fieldName)) {
            field = pairedIntegerField(valueModel, presentationModel.getModel("min"), fieldName, "min", constraint, enabled);
        } else if ("integer".equals(fieldName)) {
            field = pairedIntegerField(valueModel, presentationModel.getModel("fraction"), fieldName, "fraction", constraint, enabled);
        } else if ("fraction".equals(fieldName)) {
            field = pairedIntegerField(valueModel, presentationModel.getModel("integer"), fieldName, "integer", constraint, enabled);
        } else if ("regexp".equals(fieldName)) {
            // Only Pattern requires the regexp. Other constraints with a regexp property may leave
            // it empty, but any text that is entered must still compile.
            boolean requiredValidator = "Pattern".equals(constraint.getName());

            field = JFormHelper.createTextField(valueModel, triggerChannel, triggerCommit);

            if (requiredValidator) {
                valueModel.addValidator(new RequiredValidator(fieldName, constraint, field));
            }
            field.setEnabled(enabled);
            valueModel.addValidator(new RegexpSyntaxValidator(field));
        } else {
            // Property names not listed above get no component.
            field = null;
        }

        return field;
    }

    public void setOwner(ConstraintForm owner) {
        this.owner = owner;
    }

    /**
     * Enables or disables every field except the checkbox. When enabling, focus goes to the first
     * such field only; focusRequested tracks this because the lambda can't assign a local
     * variable.
     */
    private void onCheckBoxValueChanged(Collection<JComponent> fields, JComponent checkBox, PropertyChangeEvent evt) {
        AtomicBoolean focusRequested = new AtomicBoolean(false);
        boolean newValue = Boolean.TRUE.equals(evt.getNewValue());

        fields.stream()
                .filter(component -> component != checkBox)
                .forEach(component -> {
                    if (!focusRequested.get() && newValue) {
                        component.requestFocus();

                        focusRequested.set(true);
                    }

                    component.setEnabled(newValue);
                });
    }

    private JTextField pairedIntegerField(FormValueModel valueModel, FormValueModel otherValueModel, String fieldName,
                                          String otherFieldName, Constraint constraint, boolean enabled) {
        JTextField field = JFormHelper.createIntegerField(valueModel);
        field.setEnabled(enabled);
        valueModel.addValidator(new CrossFieldValidator(constraint, fieldName, otherFieldName, otherValueModel, field));

        return field;
    }

    /**
     * The editor is built only when the user opens it. The form is committed through the trigger,
     * the current value is split into its default text and message pack, and the message is loaded
     * by key from the GLOBAL module. If the loaded message has no values, the parsed text is
     * stored under "default". The editor's commit listener writes the result back to the owner's
     * message property.
     */
    private LocMessageField createMessageField(FormValueModel valueModel, ValueModel triggerChannel, Runnable triggerCommit, boolean enabled) {
        LocMessageLoader locMessageLoader = LocMessageLoader.getInstance(project);

        LocMessageField field = new LocMessageField(project) {
            @Override
            protected LocMessageEditor createEditor() {
                triggerCommit.run();
                Module module = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);

                String entityPackage = entity.getPackageName();
                Couple<String> parsedMessage = parseMessage((String) valueModel.getValue(), entityPackage);

                String locMessageKey = getLocMessageKey();
                String messagePack = parsedMessage.second;
                LocMessage locMessage = locMessageLoader.loadMessage(module, messagePack, locMessageKey);

                if (locMessage.getValues().isEmpty()) {
                    locMessage.getValues().put("default", parsedMessage.first);
                }

                return LocMessageEditor.editMessage(module, locMessage)
                        .inMessagePack(messagePack)
                        .withListener(new MessageCommitListener(owner, messagePack, entityPackage))
                        .build();
            }
        };
        field.setEnabled(enabled);
        field.setEditable(true);

        // Binds the inner text field to the value model with the same trigger channel and commit
        // action used by the other fields.
        JFormHelper.bind(field.getTextField(), valueModel, triggerChannel, triggerCommit);

        return field;
    }

    /**
     * Example: entity Order, attribute amount and constraint Min give the key
     * "Order.amount.validation.Min".
     */
    final String getLocMessageKey() {
        return new StringBuilder(entity.getName())
                .append(".")
                .append(attribute.getName())
                .append(".")
                .append("validation")
                .append(".")
                .append(constraintName)
                .toString();
    }

    /**
     * Splits a message value into its default text and message pack using groups 4 and 2 of
     * MESSAGE_PATTERN; when group 2 is empty, the pack falls back to defaultMessagePack.
     */
    final Couple<String> parseMessage(String value, String defaultMessagePack) {
        if (!Strings.isNullOrEmpty(value)) {
            Matcher matcher = MessageUtils.MESSAGE_PATTERN.matcher(value);
            if (matcher.find()) {
                String defaultMessage = matcher.group(4);
                if (Strings.isNullOrEmpty(matcher.group(2))) {
                    return new Couple<>(defaultMessage, defaultMessagePack);
                } else {
                    return new Couple<>(matcher.group(4), matcher.group(2));
                }
            }
        }

        // A value that is null, empty or does not match is taken whole as the text, with null
        // turned into "", and paired with the default pack.
        return new Couple<>(Strings.nullToEmpty(value), defaultMessagePack);
    }
}
