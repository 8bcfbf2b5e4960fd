/*
 * Dialog for an entity's discriminator column name, type and value, each bound to the entity bean
 * through a field group. Defaults are filled in for a blank column name and a missing type while
 * the fields are built. A commit writes the fields to the entity, updates it through the entity
 * service, fires an entity-changed event and closes the window. A field-group commit failure shows
 * a tray message instead. Callers read isCommitted after the window closes to learn which path
 * ran.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractDialog;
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

public class DiscriminatorWindow extends AbstractDialog {

    private final Entity entity;
    private StudioFieldGroup fieldGroup;
    private FormLayout formLayout;
    private boolean committed;
    private TextField columnNameField;

    public DiscriminatorWindow(Entity entity, App app) {
        super(app, "Discriminator");
        this.entity = entity;
        setResizable(false);
        setWidth(500, Sizeable.Unit.PIXELS);
        setHeightUndefined();
        // buildFields adds fields to formLayout, which is only assigned in initContentLayout, so
        // that method must already have run before this call.
        buildFields();
    }

    private void buildFields() {

        BeanItem<Entity> entityBeanItem = new BeanItem<Entity>(entity);
        fieldGroup = new StudioFieldGroup(entityBeanItem);
        fieldGroup.bindMemberFields(this);

        TextField discriminatorColumnName = fieldGroup.buildAndBind(
                msg.getMessage("EntityPropertiesPanel.discriminatorColumnName"),
                "discriminatorColumnName", TextField.class);

        // Kept so focus() can place the cursor on the column name field.
        columnNameField = discriminatorColumnName;

        formLayout.addComponent(discriminatorColumnName);


        ComboBox discriminatorTypeField = fieldGroup.buildAndBind(msg.getMessage("EntityPropertiesPanel.discriminatorType"), "discriminatorType", ComboBox.class);
        formLayout.addComponent(discriminatorTypeField);

        TextField discriminator = fieldGroup.buildAndBind(msg.getMessage("EntityPropertiesPanel.discriminator"), "discriminator", TextField.class);
        formLayout.addComponent(discriminator);

        // Defaults go into the bound fields rather than onto the entity directly, so they reach
        // the entity through the field group commit.
        applyDefaults(entity);
    }

    @Override
    public void focus() {
        // Falls back to the dialog's own focus while the column name field has not been built.
        if (columnNameField != null) {
            columnNameField.focus();
        } else {
            super.focus();
        }
    }

    private void applyDefaults(Entity entity) {
        // Example: a null, empty or whitespace-only column name becomes DTYPE in the field, and a
        // missing type becomes STRING.
        if (StringUtils.isBlank(entity.getDiscriminatorColumnName())) {
            ((TextField) fieldGroup.getField("discriminatorColumnName")).setValue("DTYPE");
        }
        if (entity.getDiscriminatorType() == null) {
            ((ComboBox) fieldGroup.getField("discriminatorType")).setValue(DiscriminatorType.STRING);
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout bottomLayout) {
        layout.setHeightUndefined();

        Label warning = new Label(msg.getMessage("DiscriminatorNotFoundWindow.warningDiscriminatorNotFound"), ContentMode.HTML);
        warning.setWidthUndefined();
        layout.addComponent(warning);

        formLayout = new FormLayout();
        formLayout.setHeightUndefined();
        layout.addComponent(formLayout);

        super.initContentLayout(layout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout layout) {
        super.initBottomLayout(layout);
    }

    @Override
    protected void commit() {
        try {
            // The event is created before the commit but fired only after the entity service
            // update has run.
            EntityChangedEvent entityAccessor = new EntityChangedEvent(entity, this);
            fieldGroup.commit();
            app.getBean(EntityService.class)
                    .update(entity, true);
            entityAccessor.fire(app.getBean(EventEngine.class));
            committed = true;
            close();
        } catch (FieldGroup.CommitException e) {
            app.showTrayMessage(e.getMessage());
            committed = false;
        }
    }

    public boolean isCommitted() {
        return committed;
    }
}
