/*
 * Creates the Swing editor for each property of a Constraint, chosen by property id, and attaches
 * validators to its value model. A field starts enabled only if the constraint is enabled, and the
 * "enabled" checkbox then toggles every other field of the owning form. The message property gets
 * a localized-message field whose editor first works out which module and message pack the current
 * text points to. The listeners read owner, so setOwner must be called before they fire.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.md.CaptionLoadingFacade;
import com.telsaria.studio.backend.md.HardcodedMessage;
import com.telsaria.studio.backend.md.KeyMessage;
import com.telsaria.studio.backend.md.MainMessagePack;
import com.telsaria.studio.backend.md.MessageInfo;
import com.telsaria.studio.backend.md.MessagePack;
import com.telsaria.studio.backend.md.QualifierMessagePack;
import com.telsaria.studio.backend.md.UnknownMessage;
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
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import javax.swing.JComponent;
import javax.swing.JTextField;

class ConstraintFormFieldFactory implements FormFieldFactory<Constraint> {

    private Project project;
    Entity entity;
    private EntityAttribute attribute;
    ConstraintForm owner;
    private String constraintName;

    ConstraintFormFieldFactory(Project project, Entity entity, EntityAttribute attribute, String constraintName) {
        this.project = project;
        this.entity = entity;
        this.attribute = attribute;
        this.constraintName = constraintName;
    }

    @Override
    public JComponent createComponent(FormPresentationModel<Constraint> formPresentationModel, String propertyId) {
        // A property id that matches no branch returns null.
        JComponent field = null;

        FormValueModel itemModel = formPresentationModel.getModel(propertyId);
        ValueModel triggerChannel = formPresentationModel.getTriggerChannel();
        Runnable commitCallback = formPresentationModel::triggerCommit;

        Constraint bean = formPresentationModel.getBean();
        // Read once, when the component is created; later changes come through
        // onCheckBoxValueChanged.
        boolean isEnabled = bean.isEnabled();

        if ("enabled".equals(propertyId)) {
            field = JFormHelper.createCheckBox(itemModel);
            JComponent finalField = field;
            // The listener gets the sibling fields through owner at event time, when every field
            // exists.
            itemModel.addModelValueChangeListener(
                    event -> onCheckBoxValueChanged(owner.getAllFields(), finalField, event));

        } else if ("message".equals(propertyId)) {
            field = createMessageField(itemModel, triggerChannel, commitCallback, isEnabled);

        } else if ("value".equals(propertyId)) {
            // A DecimalMinMaxConstraint keeps its value as text checked as a BigDecimal; other
            // constraints use a long field.
            if (bean instanceof DecimalMinMaxConstraint) {
                field = JFormHelper.createTextField(itemModel, triggerChannel, commitCallback);
                itemModel.addValidator(new BigDecimalValueValidator((JTextField) field));
            } else {
                field = JFormHelper.createLongField(itemModel);
            }
            field.setEnabled(isEnabled);
            itemModel.addValidator(new RequiredValidator(propertyId, bean, field));

        } else if ("min".equals(propertyId)) {
            // min and max each receive the other's model so that either side can be checked
            // against the other.
            String maxPropertyId = "max";
            FormValueModel otherItemModel = formPresentationModel.getModel(maxPropertyId);
            field = pairedIntegerField(itemModel, otherItemModel, propertyId, maxPropertyId,
                    bean, isEnabled);

        } else if ("max".equals(propertyId)) {
            String minPropertyId = "min";
            FormValueModel otherItemModel = formPresentationModel.getModel(minPropertyId);
            field = pairedIntegerField(itemModel, otherItemModel, propertyId, minPropertyId,
                    bean, isEnabled);

        } else if ("integer".equals(propertyId) || "fraction".equals(propertyId)) {
            field = JFormHelper.createIntegerField(itemModel);
            field.setEnabled(isEnabled);
            itemModel.addValidator(new RequiredValidator(propertyId, bean, field));

        } else if ("regexp".equals(propertyId)) {

            // regexp is required only for Pattern, but its syntax is checked for every constraint.
            boolean isRequired = "Pattern".equals(bean.getName());

            field = JFormHelper.createTextField(itemModel, triggerChannel, commitCallback);
            if (isRequired) {
                itemModel.addValidator(new RequiredValidator(propertyId, bean, field));
            }
            field.setEnabled(isEnabled);
            itemModel.addValidator(new RegexpSyntaxValidator((JTextField) field));
        }
        return field;
    }

    public void setOwner(ConstraintForm owner) {
        this.owner = owner;
    }

    private void onCheckBoxValueChanged(Collection<JComponent> allFields,
                                        JComponent checkBox,
                                        PropertyChangeEvent event) {
        // Focus goes to the first other field, and only when enabling. The flag is an
        // AtomicBoolean because the lambda cannot assign a local variable.
        AtomicBoolean focusRequested = new AtomicBoolean(false);

        // A null new value counts as false and disables the fields.
        boolean enabled = Boolean.TRUE.equals(event.getNewValue());
        allFields.stream()
                .filter(jComponent -> jComponent != checkBox)
                .forEach(jComponent -> {
                    if (!focusRequested.get() && enabled) {
                        jComponent.requestFocus();
                        focusRequested.set(true);
                    }
                    jComponent.setEnabled(enabled);
                });
    }

    private JTextField pairedIntegerField(FormValueModel thisItemModel,
                                          FormValueModel otherItemModel,
                                          String thisPropertyId,
                                          String otherPropertyId,
                                          Constraint bean,
                                          boolean isEnabled) {
        JTextField field;
        field = JFormHelper.createIntegerField(thisItemModel);
        field.setEnabled(isEnabled);

        thisItemModel.addValidator(new CrossFieldValidator(bean, thisPropertyId, otherPropertyId, otherItemModel, field));

        // The check accepts min paired with max in either order; MinMaxValidator then requires max
        // >= min.
        if (("min".equals(thisPropertyId) && "max".equals(otherPropertyId)) ||
                ("max".equals(thisPropertyId) && "min".equals(otherPropertyId))) {
            thisItemModel.addValidator(new MinMaxValidator(bean, thisPropertyId,
                    otherItemModel, field));
        }
        return field;
    }

    private LocMessageField createMessageField(FormValueModel itemModel,
                                               ValueModel triggerChannel,
                                               Runnable commitCallback,
                                               boolean isEnabled) {

        LocMessageLoader locMessageLoader = LocMessageLoader.getInstance(project);
        LocMessageField messageField = new LocMessageField(project) {
            @Override
            protected LocMessageEditor createEditor() {

                // Pending text is committed first so that itemModel.getValue returns what the user
                // typed.
                commitCallback.run();

                Module globalModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);
                // The assertion is checked only when assertions are enabled.
                assert globalModule != null;

                String entityPackage = entity.getPackageName();
                Module webModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.WEB);
                String webMainPackage = locMessageLoader.getMainMessagePack(webModule, true);

                // A null value becomes ""; when the text matches MessageUtils.MESSAGE_PATTERN, its
                // first group replaces it.
                String msg = Strings.nullToEmpty((String) itemModel.getValue());
                Matcher matcher = MessageUtils.MESSAGE_PATTERN.matcher(msg);
                if (matcher.find()) {
                    msg = matcher.group(1);
                }

                LocMessage message = null;
                MessageInfo msgInfo = CaptionLoadingFacade.parseMessageInfo(msg, entityPackage);
                Module module = globalModule;
                String msgPack = null;
                // Hardcoded and unknown messages are loaded from the entity package under
                // getLocMessageKey(). If nothing is stored there yet, the current text becomes the
                // "default" value, so the editor opens with it.
                if (msgInfo instanceof HardcodedMessage || msgInfo instanceof UnknownMessage) {
                    msgPack = entityPackage;
                    message = locMessageLoader.loadMessage(module, msgPack, getLocMessageKey());
                    if (message.getValues().isEmpty()) {
                        message.getValues().put("default", msg);
                    }
                } else {
                    // A qualifier pack uses its own package in the global module. The main pack
                    // uses the web module's main pack if one is found. Any other case returns null
                    // instead of an editor.
                    assert msgInfo instanceof KeyMessage;
                    MessagePack messagePack = ((KeyMessage) msgInfo).getMessagePack();
                    if (messagePack instanceof QualifierMessagePack) {
                        msgPack = ((QualifierMessagePack) messagePack).getPackageName();
                    } else if (messagePack instanceof MainMessagePack && webMainPackage != null) {
                        module = webModule;
                        msgPack = webMainPackage;
                    } else {
                        return null;
                    }
                    message = locMessageLoader.loadMessage(module, msgPack,
                            ((KeyMessage) msgInfo).getKey());
                }

                // The resolved pack, the default pack and the module are stored on the field
                // before the editor is built.
                setMessagePack(msgPack);
                setDefaultMessagePack(entityPackage);
                setModule(module);

                return LocMessageEditor.editMessage(module, message)
                        .inMessagePack(msgPack)
                        .withListener((newMessagePack, newKey) -> {
                            // After an edit, the new key is stored and the form's "message"
                            // property is set to the braced text from updateText.
                            setMessageKey(newMessagePack, newKey);
                            owner.setPropertyValue("message", getText());
                        })
                        .build();
            }

            @Override
            protected String updateText() {
                String key = super.updateText();
                if (Strings.isNullOrEmpty(key)) {
                    return "";
                }
                return "{" + key + "}";
            }
        };

        messageField.setEnabled(isEnabled);
        messageField.setEditable(true);

        // Binds the inner text field so that typed text flows into itemModel through the same
        // commit trigger as the other fields.
        JFormHelper.bind(messageField.getTextField(), itemModel, triggerChannel, commitCallback);

        return messageField;
    }

    /**
     * For an entity named "Order", attribute "total" and constraint "Min", the key is
     * "Order.total.validation.Min"; when the entity name is null, the class name takes its place.
     */
    final String getLocMessageKey() {
        return (entity.getName() == null ? entity.getClassName() : entity.getName())
                + "." + attribute.getName()
                + ".validation." + constraintName;
    }
}
