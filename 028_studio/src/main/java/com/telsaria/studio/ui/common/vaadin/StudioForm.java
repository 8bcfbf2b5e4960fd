/*
 * Form layout made of a grid container and a field group that binds fields to an Item. The
 * constructor sets the group to unbuffered and not-required, with the studio field factory, so
 * bound fields write to the item as the user edits. Committing switches the group to buffered mode
 * for the duration of the call, because Vaadin's FieldGroup.commit does nothing when unbuffered.
 * Validation failures become a notification and a false result.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.telsaria.studio.ui.app.App;
import com.vaadin.data.Item;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;

public class StudioForm extends VerticalLayout {
    protected final FormGridLayout container;
    protected final StudioFieldGroup fieldGroup;

    public StudioForm() {
        setWidth(100, Unit.PERCENTAGE);
        container = new FormGridLayout();

        this.addComponent(container);
        // MarginInfo runs top, right, bottom, left, so this gives margins on the left and right
        // only.
        container.setMargin(new MarginInfo(false, true, false, true));

        fieldGroup = new StudioFieldGroup();
        fieldGroup.setMakeFieldRequired(false);
        fieldGroup.setBuffered(false);
        fieldGroup.setFieldFactory(new StudioFieldGroupFactory());
    }

    /**
     * The no-argument constructor runs first, so the factory and buffering are set before the item
     * is bound.
     */
    public StudioForm(Item itemDataSource) {
        this();
        setItemDataSource(itemDataSource);
    }

    public void setMakeFieldRequired(boolean makeFieldRequired) {
        fieldGroup.setMakeFieldRequired(makeFieldRequired);
    }

    public void setItemDataSource(Item itemDataSource) {
        fieldGroup.setItemDataSource(itemDataSource);
    }

    public Item getItemDataSource() {
        return fieldGroup.getItemDataSource();
    }

    public FormGridLayout getContainer() {
        return container;
    }

    public StudioFieldGroup getFieldGroup() {
        return fieldGroup;
    }

    /**
     * Buffering is forced on so that commit actually validates the fields and writes them. The
     * previous mode is restored afterwards.
     */
    public void _commit() throws FieldGroup.CommitException {
        boolean buffered = fieldGroup.isBuffered();
        fieldGroup.setBuffered(true);
        fieldGroup.commit();
        fieldGroup.setBuffered(buffered);
    }

    public void setBuffered(boolean buffered) {
        this.fieldGroup.setBuffered(buffered);
    }

    /**
     * The component is only placed in the grid. It is not bound to the field group and takes no
     * part in commit.
     */
    public void addField(Component field) {
        container.addField(field);
    }

    public <T extends Field> T buildAndBind(String fieldCaption,
                                            Object propertyId,
                                            Class<T> fieldType) {
        return fieldGroup.buildAndBind(fieldCaption, propertyId, fieldType);
    }

    public boolean commit() {
        try {
            _commit();
        } catch (FieldGroup.CommitException e) {
            // The text is the exception message followed by each invalid field's message, each
            // behind a "</br>" separator. Two bad fields give "msg:</br>A</br>B".
            StringBuilder sb = new StringBuilder(e.getMessage() + ":");
            Map<Field<?>, Validator.InvalidValueException> invalidFields = e.getInvalidFields();
            for (Validator.InvalidValueException ex : invalidFields.values()) {
                sb.append("</br>")
                        .append(ex.getMessage());
            }
            // The final true allows HTML content, so the separators show as line breaks.
            new Notification("Validation error",
                    sb.toString(), Notification.Type.WARNING_MESSAGE, true).show(Page.getCurrent());
            return false;
        }
        return true;
    }

    /**
     * Like commit(), for the web Studio: the invalid fields' messages are shown through the App's
     * notification.
     */
    public boolean commit(App app) {
        try {
            _commit();
        } catch (FieldGroup.CommitException e) {
            StringBuilder sb = new StringBuilder(e.getMessage() + ":");
            Map<Field<?>, Validator.InvalidValueException> invalidFields = e.getInvalidFields();
            for (Validator.InvalidValueException ex : invalidFields.values()) {
                sb.append("</br>")
                        .append(ex.getMessage());
            }
            // The same joined message goes through the app instead of a page notification.
            app.showWrapNotification("Validation error", sb.toString());
            return false;
        }
        return true;
    }

    /**
     * Focuses the first field, in the group's iteration order, that is enabled, visible and
     * writable. If none qualifies, nothing is focused.
     */
    public void focus() {
        for (Field field : fieldGroup.getFields()) {
            if (field.isEnabled() && field.isVisible() && !field.isReadOnly()) {
                field.focus();
                break;
            }
        }
    }

}
