/*
 * Shows a fixed-width, non-resizable window under a warning label that edits an entity's
 * discriminator column name, discriminator type and discriminator value. The fields sit in a field
 * group bound to the entity. After the fields are built, a blank column name or a missing type
 * gets a default. On commit the field values are written into the entity, its source is
 * regenerated from its attributes, a change event is posted if anything differs, and the window
 * closes. isCommitted then tells the caller whether that succeeded.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;

public class DiscriminatorEditor extends AbstractEditor {

    private final Entity entity;

    /**
     * Bound to a BeanItem wrapping the entity itself, so a successful commit writes straight into
     * the entity.
     */
    private StudioFieldGroup fieldGroup;

    private FormLayout form;

    /**
     * Stays false until a commit succeeds, and is set back to false when a commit fails.
     */
    private boolean committed;

    private TextField discriminatorColumnNameField;

    public DiscriminatorEditor(Entity entity, App app) {
        super(app, "Discriminator");

        this.entity = entity;

        setResizable(false);
        setWidth(500, Sizeable.Unit.PIXELS);
        setHeightUndefined();

        postInit();
    }

    /**
     * Needs form, which is only created in initContentLayout, so that method must have run before
     * this one or form is still null here.
     */
    private void postInit() {
        BeanItem<Entity> item = new BeanItem<>(entity);
        fieldGroup = new StudioFieldGroup(item);
        fieldGroup.bindMemberFields(this);

        discriminatorColumnNameField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.discriminatorColumnName"), "discriminatorColumnName", TextField.class);
        form.addComponent(discriminatorColumnNameField);

        ComboBox discriminatorTypeField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.discriminatorType"), "discriminatorType", ComboBox.class);
        form.addComponent(discriminatorTypeField);

        TextField discriminatorField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.discriminator"), "discriminator", TextField.class);
        form.addComponent(discriminatorField);

        defaultInit(entity);
    }

    @Override
    public void focus() {
        // The field is only set in postInit, so it is null if focus is requested before then.
        if (discriminatorColumnNameField != null) {
            discriminatorColumnNameField.focus();
        } else {
            super.focus();
        }
    }

    /**
     * Defaults go into the fields, not the entity, so they reach the entity only on commit: a
     * blank name shows DTYPE and a missing type selects STRING.
     */
    private void defaultInit(Entity entity) {
        if (StringUtils.isBlank(entity.getDiscriminatorColumnName())) {
            TextField discriminatorField = (TextField) fieldGroup.getField("discriminatorColumnName");
            discriminatorField.setValue("DTYPE");
        }

        if (entity.getDiscriminatorType() == null) {
            ComboBox discriminatorTypeField = (ComboBox) fieldGroup.getField("discriminatorType");
            discriminatorTypeField.setValue(Entity.DiscriminatorType.STRING);
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        contentLayout.setHeightUndefined();

        Label captionLab = new Label(msg.get("DiscriminatorNotFoundWindow.warningDiscriminatorNotFound"), ContentMode.HTML);
        captionLab.setWidthUndefined();
        contentLayout.addComponent(captionLab);

        form = new FormLayout();
        form.setHeightUndefined();
        contentLayout.addComponent(form);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);
    }

    @Override
    protected void commit() {
        try {
            // The event is created before fieldGroup.commit writes the field values into the
            // entity, so it is built from the state before this edit.
            EntityChangeEvent event = new EntityChangeEvent(entity, this);

            fieldGroup.commit();

            EntitySourceParser entitySourceParser = app.getBean(EntitySourceParser.class);
            entitySourceParser.attributesToSource(entity, true);

            EventEngine eventEngine = app.getBean(EventEngine.class);
            event.postIfChanged(eventEngine);
            committed = true;
            close();
        } catch (FieldGroup.CommitException e) {
            app.showWrapNotification(e.getMessage());
            committed = false;
        }
    }

    public boolean isCommitted() {
        return committed;
    }
}
