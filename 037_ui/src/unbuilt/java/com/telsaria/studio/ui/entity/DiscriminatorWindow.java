/*
 * Dialog for the discriminator settings of an entity's Config: column name, discriminator type and
 * value. The fields are bound by a StudioFieldGroup to a BeanItem wrapping that same Config. On
 * commit the fields are written back, the entity is saved through EntityService and a CommitAction
 * runs on the EventEngine. buildFields adds its fields to formLayout, which initContentLayout
 * creates, so layout setup must happen before buildFields. Callers read isCommitted after the
 * window closes to learn whether the change was saved.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.common.command.CommitAction;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DialogWindow;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.vaadin.data.fieldgroup.FieldGroup.CommitException;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;

public class DiscriminatorWindow extends DialogWindow {
    private final Config entity;
    private StudioFieldGroup fieldGroup;
    private FormLayout formLayout;
    /**
     * Set true only after a successful commit; it stays false on cancel or when validation fails.
     */
    private boolean committed;
    private TextField discriminatorColumnField;

    public DiscriminatorWindow(Config entity, App app) {
        super(app, "Discriminator");
        this.entity = entity;

        setResizable(false);
        setWidth(500, Unit.PIXELS);
        setHeightUndefined();
        buildFields();
    }

    private void buildFields() {
        BeanItem<Config> entityItem = new BeanItem<>(entity);
        fieldGroup = new StudioFieldGroup(entityItem);
        fieldGroup.bindMemberFields(this);

        // Each field is bound by bean property name, so these strings must match the Config
        // property names.
        discriminatorColumnField = fieldGroup.buildAndBind(msg.getMessage("EntityPropertiesPanel.discriminatorColumnName"), "discriminatorColumnName", TextField.class);
        formLayout.addComponent(discriminatorColumnField);

        ComboBox discriminatorTypeField = fieldGroup.buildAndBind(msg.getMessage("EntityPropertiesPanel.discriminatorType"), "discriminatorType", ComboBox.class);
        formLayout.addComponent(discriminatorTypeField);

        TextField discriminatorValueField = fieldGroup.buildAndBind(msg.getMessage("EntityPropertiesPanel.discriminator"), "discriminator", TextField.class);
        formLayout.addComponent(discriminatorValueField);

        initDefaults(entity);
    }

    @Override
    public void focus() {
        // The text field is null until buildFields has run; before that, the default window focus
        // is used.
        if (discriminatorColumnField != null) {
            discriminatorColumnField.focus();
        } else {
            super.focus();
        }
    }

    /**
     * Defaults are set through the bound fields, not on the bean, so they reach the Config only
     * when the field group commits. A blank column name becomes DTYPE and a missing type becomes
     * STRING.
     */
    private void initDefaults(Config entity) {
        if (StringUtils.isBlank(entity.getDiscriminatorColumnName())) {
            TextField discriminatorColumnField = (TextField) fieldGroup.getField("discriminatorColumnName");
            discriminatorColumnField.setValue("DTYPE");
        }
        if (entity.getDiscriminatorType() == null) {
            ComboBox discriminatorTypeField = (ComboBox) fieldGroup.getField("discriminatorType");
            discriminatorTypeField.setValue(DiscriminatorType.STRING);
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout verticalLayout, HorizontalLayout bottomLayout) {
        verticalLayout.setHeightUndefined();

        Label label = new Label(msg.getMessage("DiscriminatorNotFoundWindow.warningDiscriminatorNotFound"), ContentMode.HTML);
        label.setWidthUndefined();
        verticalLayout.addComponent(label);

        formLayout = new FormLayout();
        formLayout.setHeightUndefined();

        verticalLayout.addComponent(formLayout);

        super.initContentLayout(verticalLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);
    }

    @Override
    protected void commit() {
        try {
            // The CommitAction is built before fieldGroup.commit, while the entity still holds its
            // values from before the edit.
            CommitAction applyAction = new CommitAction(entity, this);
            // A failed validation throws CommitException here, so nothing is saved, no action runs
            // and the window stays open with the message shown. Exceptions from save or execute
            // are not caught here.
            fieldGroup.commit();
            app.getBean(EntityService.class).save(entity, true);
            applyAction.execute(app.getBean(EventEngine.class));

            committed = true;
            close();
        } catch (CommitException e) {
            app.showMessage(e.getMessage());
            committed = false;
        }
    }

    public boolean isCommitted() {
        return committed;
    }
}
