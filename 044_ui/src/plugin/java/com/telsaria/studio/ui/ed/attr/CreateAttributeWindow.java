package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.ed.BeanItemCreator;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;

/**
 * The embedded designer's modal window for adding one attribute to an entity, as the web studio's
 * window of that name does: the attribute is edited in an AttributePropertiesPanel, and the caller
 * reads isCommitted() and getAttribute() when it closes.
 */
public class CreateAttributeWindow extends StudioWindow {

    private final Project project;
    private final Entity entity;
    private final EntityAttribute attribute;

    private AttributePropertiesPanel attributesPanel;
    private boolean checkInverseAttributeEnabled = true;
    private boolean committed;

    /**
     * isNewAttr is handed to the AttributePropertiesPanel as is: true for attributes generated
     * from another attribute (inverse, mappedBy, related id).
     */
    public CreateAttributeWindow(MainUi mainUi, Project project, LocMessageLoader messageLoader,
                                 Entity entity, EntityAttribute attribute, String caption, boolean isNewAttr,
                                 List<EntityAttribute> newAttrs, List<EntityAttribute> actualAttrs) {
        this.project = project;
        this.entity = entity;
        this.attribute = attribute;

        setCaption(caption);
        setResizable(false);
        setWidth("600px");
        setHeight("80%");
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setSizeFull();
        setContent(layout);

        // The panel works on an entity model; another entity (the related one) is shown through a
        // copy, while the attribute itself is edited in place.
        EntityModel entityModel = entity instanceof EntityModel ? (EntityModel) entity : new EntityModel().copyFrom(entity);
        attributesPanel = new AttributePropertiesPanel(project, mainUi, entityModel, BeanItemCreator.create(attribute),
                messageLoader, newAttrs, actualAttrs, DatatypeManager.getInstance(project),
                EntityParser.getInstance(project), attribute.getName(), isNewAttr);
        layout.addComponent(attributesPanel);
        layout.setExpandRatio(attributesPanel, 1);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsPanel.addComponent(createOkButton());
        buttonsPanel.addComponent(createCancelButton());
        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
    }

    private Button createOkButton() {
        Button okButton = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.OK));
        okButton.setWidthUndefined();
        okButton.addClickListener(event -> {
            // The panel is committed first, so the inverse and related-id checks work on the
            // committed values. A failed validation keeps the window open.
            try {
                attributesPanel.commit();
            } catch (Validator.InvalidValueException e) {
                CubaNotificationsManager.showNotification("Validation error", e.getMessage());
                return;
            }
            if (checkInverseAttributeEnabled) {
                attributesPanel.checkInverse();
                attributesPanel.checkPersistRelatedId();
            }
            committed = true;
            close();
        });
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
        return okButton;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.CANCEL));
        cancelButton.setWidthUndefined();
        cancelButton.addClickListener(event -> {
            // If a related attribute for this one exists, the user is offered to delete it.
            RelatedAttributeRemover relatedAttributeRemover = RelatedAttributeRemover.getInstance(project);
            if (relatedAttributeRemover.isRelatedAttributeExists(entity, attribute)) {
                relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, attribute);
            }
            close();
        });
        return cancelButton;
    }

    public boolean isCommitted() {
        return committed;
    }

    public EntityAttribute getAttribute() {
        return attribute;
    }

    /**
     * The created attribute once OK has committed it; null when the window was cancelled or
     * closed.
     */
    public EntityAttribute getAttr() {
        return committed ? attribute : null;
    }

    public void setAddAttributeToEditedEntityHandler(AddAttributeToEditedEntityHandler handler) {
        attributesPanel.setAddAttributeToEditedEntityHandler(handler);
    }

    public void setVisibleField(String propertyName, boolean isVisible) {
        attributesPanel.setVisibleField(propertyName, isVisible);
    }

    public void setReadOnly(String propertyName, boolean isReadOnly) {
        attributesPanel.setReadOnly(propertyName, isReadOnly);
    }

    public void setReadOnly(Collection<String> propertyNames, boolean isReadOnly) {
        for (String propertyName : propertyNames) {
            attributesPanel.setReadOnly(propertyName, isReadOnly);
        }
    }

    /**
     * When false, pressing OK skips checkInverse and checkPersistRelatedId.
     */
    public void setCheckInverseAttributeEnabled(boolean checkInverseAttributeEnabled) {
        this.checkInverseAttributeEnabled = checkInverseAttributeEnabled;
    }

    @Override
    public void focus() {
        super.focus();
        attributesPanel.focus();
    }
}
