/*
 * Builds a window around an AttributePropertiesPanel bound to a bean item of the given attribute,
 * with OK and Cancel buttons below it. OK commits the panel, runs the inverse and related-id
 * checks unless they were turned off, sets the committed flag and closes the window. Cancel closes
 * without setting the flag, after offering to delete a related attribute if one exists. Callers
 * can adjust the panel's fields by property name through setVisibleField and setReadOnly.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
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
 * Modal window for adding one attribute to an entity. The attribute is edited in an
 * AttributePropertiesPanel; the caller reads isCommitted() and getAttribute() when it closes.
 */
public class CreateAttributeWindow extends StudioWindow {

    private App app;
    private Messages msg;
    private Entity entity;
    private EntityAttribute attribute;

    private AttributePropertiesPanel attributesPanel;
    /**
     * Starts true, so the checks on OK run unless a caller turns them off.
     */
    private boolean checkInverseAttributeEnabled = true;
    /**
     * Set only by OK after the commit succeeds. Cancel, or closing the window any other way,
     * leaves it false.
     */
    private boolean committed;

    /**
     * isNewAttr is handed to the AttributePropertiesPanel as is: true for attributes generated
     * from another attribute (inverse, mappedBy, related id), false for one the user adds.
     */
    public CreateAttributeWindow(App app, Project project, Messages msg, EventEngine eventEngine,
                                 LocMessageEditor messageEditor, LocMessageLoader messageLoader,
                                 Entity entity, EntityAttribute attribute, String caption, boolean isNewAttr,
                                 List<EntityAttribute> newAttrs, List<EntityAttribute> actualAttrs) {
        this.app = app;
        this.msg = msg;
        this.entity = entity;
        this.attribute = attribute;

        committed = false;
        setCaption(caption);
        setResizable(false);

        // The properties panel sizes itself to full size and scrolls, so the window has a fixed
        // size and the panel takes the room above the buttons.
        setWidth("600px");
        setHeight("80%");
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setSizeFull();
        setContent(layout);

        // The same helper supplies the entity's static variables and is passed on to the panel for
        // its own use.
        EntityDesignHelper entityDesignHelper = app.getBean(EntityDesignHelper.class);
        // The bean item comes from BeanItemCreator, so it also carries the nested joinTable
        // properties. The attribute's name is taken once, as it stands when the window opens.
        attributesPanel = new AttributePropertiesPanel(app, project, msg, eventEngine, entity,
                BeanItemCreator.create(attribute), messageEditor, messageLoader, newAttrs, actualAttrs,
                entityDesignHelper.getAllStaticVars(entity), attribute.getName(), entityDesignHelper, isNewAttr);
        layout.addComponent(attributesPanel);
        // Ratio 1 gives the panel all the vertical room the button row does not need.
        layout.setExpandRatio(attributesPanel, 1);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsPanel.addComponent(createOkButton());
        buttonsPanel.addComponent(createCancelButton());

        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
    }

    private Button createOkButton() {
        Button okButton = new StudioButton(msg.get(Common.OK));
        DebugIdHelper.setDebugId(okButton, "CREATE_ATTRIBUTE_SUBMIT_BTN");
        okButton.setWidthUndefined();
        okButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The panel is committed first, so the inverse and related-id checks work on the
                // committed values. A failed check keeps the window open.
                try {
                    // An invalid field makes commit throw. The message is shown, the method
                    // returns, and the window stays open with committed still false.
                    attributesPanel.commit();
                } catch (Validator.InvalidValueException e) {
                    app.showWrapNotification("Validation error", e.getMessage());
                    return;
                }
                if (checkInverseAttributeEnabled) {
                    attributesPanel.checkInverse();
                    attributesPanel.checkPersistRelatedId();
                }
                // Reached only after a successful commit and, when enabled, both checks.
                committed = true;
                close();
            }
        });
        // The shortcut is registered on the window, so Ctrl+Enter works from any field inside it.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
        // In read-only mode the OK button is disabled, so the window can only be left without
        // committing.
        okButton.setEnabled(!app.isReadOnlyMode());
        return okButton;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton(msg.get(Common.CANCEL));
        DebugIdHelper.setDebugId(cancelButton, "CREATE_ATTRIBUTE_CANCEL_BTN");
        cancelButton.setWidthUndefined();
        cancelButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // If a related attribute for this one exists, the user is offered to delete it.
                RelatedAttributeRemover relatedAttributeRemover = app.getBean(RelatedAttributeRemover.class);
                // The window closes whether or not this dialog is shown; committed stays false
                // either way.
                if (relatedAttributeRemover.isRelatedAttributeExists(entity, attribute)) {
                    relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, attribute);
                }
                close();
            }
        });
        return cancelButton;
    }

    /**
     * True only after OK committed the panel. Callers read it once the window has closed.
     */
    public boolean isCommitted() {
        return committed;
    }

    /**
     * Returns the same object passed to the constructor.
     */
    public EntityAttribute getAttribute() {
        return attribute;
    }

    public void setVisibleField(String propertyName, boolean isVisible) {
        attributesPanel.setVisibleField(propertyName, isVisible);
    }

    public void setReadOnly(String propertyName, boolean isReadOnly) {
        attributesPanel.setReadOnly(propertyName, isReadOnly);
    }

    /**
     * Applies the flag to each name in turn; an empty collection changes nothing.
     */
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

    /**
     * The window takes the focus first, then hands it on into the properties panel.
     */
    @Override
    public void focus() {
        super.focus();
        attributesPanel.focus();
    }
}
