/*
 * Dialog that edits an entity's discriminator column name, type and value through a field group
 * bound to the entity. The constructor builds the form after the superclass has set up the
 * content, then fills defaults for blank values. Committing writes the fields into the entity,
 * regenerates its source from the attributes, posts a change event and closes, and isCommitted
 * then tells the caller whether that happened.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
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

public class DiscriminatorWindow extends AbstractEditor {
    private final Entity entity;
    private StudioFieldGroup fieldGroup;
    private FormLayout formLayout;
    /**
     * True after a successful commit, false after a failed one, and false before any commit.
     */
    private boolean committed;
    private TextField columnNameField;

    public DiscriminatorWindow(Entity entity, App app) {
        super(app, "Discriminator");
        this.entity = entity;
        setResizable(false);
        setWidth(500, Unit.PIXELS);
        setHeightUndefined();
        // formLayout is created only in initContentLayout, so that method must have run during the
        // superclass constructor, or the addComponent calls in buildForm would throw on a null
        // layout.
        buildForm();
    }

    private void buildForm() {
        BeanItem<Entity> item = new BeanItem<>(entity);
        fieldGroup = new StudioFieldGroup(item);
        fieldGroup.bindMemberFields(this);

        columnNameField = fieldGroup.buildAndBind(
                msg.getMessage("EntityPropertiesPanel.discriminatorColumnName"),
                "discriminatorColumnName",
                TextField.class);
        formLayout.addComponent(columnNameField);

        ComboBox discriminatorType = fieldGroup.buildAndBind(
                msg.getMessage("EntityPropertiesPanel.discriminatorType"),
                "discriminatorType",
                ComboBox.class);
        formLayout.addComponent(discriminatorType);

        TextField discriminator = fieldGroup.buildAndBind(
                msg.getMessage("EntityPropertiesPanel.discriminator"),
                "discriminator",
                TextField.class);
        formLayout.addComponent(discriminator);

        // Runs after binding so the defaults go into the bound fields; the entity receives them
        // through the field group on commit.
        applyDefaults(entity);
    }

    @Override
    public void focus() {
        // columnNameField stays null until buildForm binds it, so focus then falls back to the
        // window itself.
        if (columnNameField != null) {
            columnNameField.focus();
        } else {
            super.focus();
        }
    }

    private void applyDefaults(Entity entity) {
        // A blank column name, whitespace included, becomes "DTYPE", and a null type becomes
        // STRING; values already set are left alone.
        if (StringUtils.isBlank(entity.getDiscriminatorColumnName())) {
            ((TextField) fieldGroup.getField("discriminatorColumnName")).setValue("DTYPE");
        }
        if (entity.getDiscriminatorType() == null) {
            ((ComboBox) fieldGroup.getField("discriminatorType")).setValue(DiscriminatorType.STRING);
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout,
                                     HorizontalLayout bottomLayout) {
        contentLayout.setHeightUndefined();
        // The info label sits above the form because it is added to the content layout first.
        Label infoLabel = new Label(msg.getMessage("DiscriminatorNotFoundWindow.warningDiscriminatorNotFound"),
                ContentMode.HTML);
        infoLabel.setWidthUndefined();
        contentLayout.addComponent(infoLabel);

        formLayout = new FormLayout();
        formLayout.setHeightUndefined();
        contentLayout.addComponent(formLayout);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);
    }

    @Override
    protected void commit() {
        try {
            // The event is created before the field group writes into the entity and posted only
            // after the source has been regenerated.
            EntityChangeEvent modelChangedEvent = new EntityChangeEvent(entity, this);
            fieldGroup.commit();
            app.getBean(EntitySourceParser.class).attributesToSource(entity, true);
            modelChangedEvent.postIfChanged(app.getBean(EventEngine.class));
            committed = true;
            // close runs only on success; on CommitException the error is shown and the window
            // stays open.
            close();
        } catch (CommitException e) {
            app.showError(e.getMessage());
            committed = false;
        }
    }

    public boolean isCommitted() {
        return committed;
    }
}
