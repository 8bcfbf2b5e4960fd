/*
 * Lays out the entity properties form on a four-column grid, placing each property field in a
 * fixed cell by its property name. Columns 0 and 2 hold caption labels and columns 1 and 3 hold
 * fields; discriminator and primary-key join fields go into two bordered boxes spanning rows 11
 * and 12. The form is unbuffered and immediate, and its fields come from the panel's
 * FormFieldFactory. Binding the bean item makes the form create a field per property and call
 * attachField for each, so the grid and both boxes must exist before that binding.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel.FormFieldFactory;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import javax.annotation.Nullable;

class EntityPropertiesForm extends Form {
    /**
     * Sixteen rows leave room beyond the rows used here; empty rows and columns are hidden, so
     * gaps such as rows 1 and 3 take no space.
     */
    private GridLayout mainLayout = new GridLayout(4, 16);

    HorizontalLayout discriminatorBox;
    HorizontalLayout primaryKeyBox;

    final EntityPropertiesPanel panel;

    public EntityPropertiesForm(EntityPropertiesPanel panel, BeanItem item) {
        super();
        this.panel = panel;

        // Label columns keep their natural width while the two field columns share the remaining
        // width equally, 3 to 3.
        mainLayout.setColumnExpandRatio(0, 0f);
        mainLayout.setColumnExpandRatio(1, 3f);
        mainLayout.setColumnExpandRatio(2, 0f);
        mainLayout.setColumnExpandRatio(3, 3f);
        mainLayout.setWidth("100%");
        mainLayout.setSpacing(true);
        mainLayout.setHideEmptyRowsAndColumns(true);

        setLayout(mainLayout);

        discriminatorBox = new HorizontalLayout();
        discriminatorBox.setSizeFull();
        discriminatorBox.setSpacing(true);
        discriminatorBox.setMargin(true);
        discriminatorBox.setCaptionAsHtml(true);
        discriminatorBox.setCaption(EntityResourceBundle.message("EntityPropertiesPanel.discriminatorCaption"));
        discriminatorBox.setStyleName("border-panel");

        // Each box spans all four columns of its single row.
        mainLayout.addComponent(discriminatorBox, 0, 11, 3, 11);
        primaryKeyBox = new HorizontalLayout();
        primaryKeyBox.setSizeFull();
        primaryKeyBox.setSpacing(true);
        primaryKeyBox.setMargin(true);
        primaryKeyBox.setCaptionAsHtml(true);
        primaryKeyBox.setCaption(EntityResourceBundle.message("EntityPropertiesPanel.primaryKeyCaption"));
        primaryKeyBox.setStyleName("border-panel");
        mainLayout.addComponent(primaryKeyBox, 0, 12, 3, 12);

        // Unbuffered, edits go straight into the bean item; invalid values are not committed, and
        // immediate mode sends changes to the server at once.
        this.setBuffered(false);
        this.setInvalidCommitted(false);
        this.setImmediate(true);
        // The factory must be set before setItemDataSource, since binding the item creates the
        // fields through it and attaches them via attachField.
        this.setFormFieldFactory(new FormFieldFactory(panel));
        this.setItemDataSource(item);
    }

    /**
     * Puts an optional label in column 0 and stretches the field across columns 1 to 3 of the
     * given row.
     */
    private void attachField(@Nullable String caption, Field field, int row) {
        if (caption != null) {
            Label label = new Label(caption);
            label.setWidthUndefined();
            mainLayout.addComponent(label, 0, row);
            mainLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        }
        mainLayout.addComponent(field, 1, row, 3, row);
        mainLayout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
    }

    /**
     * Removes a field from wherever it was placed: on the grid its caption label goes too, if the
     * panel can find one, while inside a box only the field is removed.
     */
    protected void detachField(Field field) {
        HasComponents parent = field.getParent();
        if (parent instanceof GridLayout) {
            Label label = panel.getCaptionLabel((GridLayout) parent, field);
            if (label != null) {
                ((GridLayout) parent).removeComponent(label);
            }
            ((GridLayout) parent).removeComponent(field);
        } else if (parent instanceof ComponentContainer) {
            ((ComponentContainer) parent).removeComponent(field);
        }
    }

    /**
     * Labels use undefined width so they fit their text instead of filling the cell.
     */
    private void addCaptionLabel(String caption, int column, int row) {
        Label label = new Label(caption);
        label.setWidthUndefined();
        mainLayout.addComponent(label, column, row);
        mainLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
    }

    private void addField(Field field, int column, int row) {
        mainLayout.addComponent(field, column, row);
        mainLayout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
    }

    @Override
    protected void attachField(Object propertyName, Field field) {
        // The caption key is built from the property name, for example "table" gives
        // "EntityPropertiesPanel.table".
        String caption = EntityResourceBundle.message(String.format("EntityPropertiesPanel.%s", propertyName));
        // GridLayout rejects a component on an occupied cell, so each property keeps its own cell;
        // a property name not listed here is not placed on the form.
        if ("packageName".equals(propertyName)) {
            addCaptionLabel(caption, 0, 0);
            addField(field, 1, 0);
        } else if ("className".equals(propertyName)) {
            addCaptionLabel(caption, 2, 0);
            addField(field, 3, 0);
        } else if ("name".equals(propertyName)) {
            addCaptionLabel(caption, 0, 2);
            addField(field, 1, 2);
        } else if ("namePattern".equals(propertyName)) {
            addCaptionLabel(caption, 2, 2);
            addField(field, 3, 2);
        } else if ("dataStore".equals(propertyName)) {
            attachField(caption, field, 4);
        } else if ("table".equals(propertyName)) {
            addCaptionLabel(caption, 0, 5);
            addField(field, 1, 5);
        } else if ("dbView".equals(propertyName)) {
            // Check boxes and similar fields carry the caption on the component itself rather than
            // in a separate label column.
            field.setCaption(caption);
            addField(field, 2, 5);
        } else if ("generateDdl".equals(propertyName)) {
            field.setCaption(caption);
            addField(field, 3, 5);
        } else if ("parent".equals(propertyName)) {
            attachField(caption, field, 6);
        } else if ("mappedSuperclass".equals(propertyName)) {
            field.setCaption(caption);
            addField(field, 1, 7);
        } else if ("replaceParent".equals(propertyName)) {
            field.setCaption(caption);
            addField(field, 3, 7);
        } else if ("creatable".equals(propertyName)) {
            field.setCaption(caption);
            // The flag fields in rows 8 and 9 keep the grid's default alignment, unlike fields
            // placed through addField.
            mainLayout.addComponent(field, 1, 8);
        } else if ("updatable".equals(propertyName)) {
            field.setCaption(caption);
            mainLayout.addComponent(field, 2, 8);
        } else if ("softDelete".equals(propertyName)) {
            field.setCaption(caption);
            mainLayout.addComponent(field, 3, 8);
        } else if ("versioned".equals(propertyName)) {
            field.setCaption(caption);
            mainLayout.addComponent(field, 1, 9);
        } else if ("hasUuid".equals(propertyName)) {
            field.setCaption(caption);
            mainLayout.addComponent(field, 3, 9);
        } else if ("inheritanceType".equals(propertyName)) {
            attachField(caption, field, 10);
        } else if ("discriminatorColumnName".equals(propertyName)) {
            // Inside the boxes fields line up left to right in the order attachField is called for
            // them.
            field.setCaption(caption);
            discriminatorBox.addComponent(field);
        } else if ("discriminatorType".equals(propertyName)) {
            field.setCaption(caption);
            discriminatorBox.addComponent(field);
        } else if ("discriminator".equals(propertyName)) {
            field.setCaption(caption);
            discriminatorBox.addComponent(field);
        } else if ("primaryKeyJoinColumnName".equals(propertyName)) {
            field.setCaption(caption);
            primaryKeyBox.addComponent(field);
        } else if ("primaryKeyReferencedColumnName".equals(propertyName)) {
            field.setCaption(caption);
            primaryKeyBox.addComponent(field);
        }
    }
}
