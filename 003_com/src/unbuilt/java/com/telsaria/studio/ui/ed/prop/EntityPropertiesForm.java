/*
 * Lays out the entity property form on a 4-column, 16-row grid, with labels in column 0 and fields
 * in columns 1 to 3. The constructor configures the grid, unbuffered immediate mode and a
 * PropertyFieldFactory before setting the item. Setting the item makes the form build each field
 * through that factory and place it with attachField, which uses a fixed row for each property id.
 * detachField removes a field together with its grid label, which it finds through the owner
 * panel.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.pm.ProjectGroups;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;

import javax.annotation.Nullable;

class EntityPropertiesForm extends Form {
    private GridLayout grid;
    final EntityPropertiesPanel owner;
    /**
     * True when the project's base projects group passes ProjectGroups.isBaseProjectsGroup. It
     * decides whether creatable and hasUuid are placed and which row versioned takes.
     */
    private boolean baseProjectsGroup;

    public EntityPropertiesForm(EntityPropertiesPanel owner, BeanItem item) {
        super();
        this.owner = owner;

        baseProjectsGroup = ProjectGroups.isBaseProjectsGroup(owner.project.getBaseProjectsGroup());

        grid = new GridLayout(4, 16);
        // Columns 1 to 3 share spare width equally; column 0 takes only the width of its
        // undefined-width labels.
        grid.setColumnExpandRatio(1, 1);
        grid.setColumnExpandRatio(2, 1);
        grid.setColumnExpandRatio(3, 1);
        grid.setWidth("100%");
        grid.setSpacing(true);
        // Rows left without components collapse, so fixed row numbers for fields that are never
        // attached leave no gaps.
        grid.setHideEmptyRowsAndColumns(true);
        setLayout(grid);

        setBuffered(false);
        setInvalidCommitted(false); // never allow invalid values in datamodel

        // FieldFactory for customizing the fields and adding validators
        setImmediate(true);
        setFormFieldFactory(new PropertyFieldFactory(owner));
        // Set last, because setting the data source creates and attaches the fields, which needs
        // the factory and the grid to be in place already.
        setItemDataSource(item);
    }

    /**
     * A null title places the field without a label; the field always spans columns 1 to 3 of the
     * given row.
     */
    private void addRow(@Nullable String title, Field field, int row) {
        if(title != null) {
            Label label = new Label(title);
            label.setWidthUndefined();
            grid.addComponent(label, 0, row);
            grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        }

        grid.addComponent(field, 1, row, 3, row);
        grid.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
    }

    protected void detachField(Field field) {
        HasComponents parent = field.getParent();
        // In a grid the field's label is removed as well, so it is not left beside an empty cell;
        // other containers only drop the field.
        if (parent instanceof GridLayout) {
            Label label = owner.findFieldLabel((GridLayout) parent, field);
            if (label != null) {
                ((GridLayout) parent).removeComponent(label);
            }
            ((GridLayout) parent).removeComponent(field);
        } else if(parent instanceof ComponentContainer) {
            ((ComponentContainer) parent).removeComponent(field);
        }
    }

    @Override
    protected void attachField(Object propertyId, Field field) {
        // Titles are looked up under the key EntityPropertiesPanel.<propertyId>, for example
        // EntityPropertiesPanel.table.
        String title = owner.messages.getMessage(String.format("EntityPropertiesPanel.%s", propertyId));

        if("className".equals(propertyId)) {
            addRow(title, field, 0);
        } else if("packageName".equals(propertyId)) {
            addRow(title, field, 1);
        } else if("name".equals(propertyId)) {
            addRow(title, field, 2);
        } else if("dataStore".equals(propertyId)) {
            addRow(title, field, 3);
        } else if("table".equals(propertyId)) {
            addRow(title, field, 4);
        } else if("generateDdl".equals(propertyId)) {
            // Flag fields carry their title as a caption and share a row one column each, instead
            // of using a label row.
            field.setCaption(title);
            grid.addComponent(field, 2, 5);
        } else if("dbView".equals(propertyId)) {
            field.setCaption(title);
            grid.addComponent(field, 1, 5);
        } else if("parent".equals(propertyId)) {
            addRow(title, field, 6);
        } else if("mappedSuperclass".equals(propertyId)) {
            field.setCaption(title);
            grid.addComponent(field, 1, 7);
        } else if("replaceParent".equals(propertyId)) {
            field.setCaption(title);
            grid.addComponent(field, 3, 7);
        } else if("creatable".equals(propertyId) && baseProjectsGroup) {
            field.setCaption(title);
            grid.addComponent(field, 1, 8);
        } else if("updatable".equals(propertyId)) {
            field.setCaption(title);
            grid.addComponent(field, 2, 8);
        } else if("softDelete".equals(propertyId)) {
            field.setCaption(title);
            grid.addComponent(field, 3, 8);
        } else if("versioned".equals(propertyId)) {
            field.setCaption(title);
            // Outside a base projects group, versioned takes column 1 of row 8, the cell creatable
            // would otherwise use.
            grid.addComponent(field, 1, baseProjectsGroup ? 9 : 8);
        } else if("hasUuid".equals(propertyId) && baseProjectsGroup) {
            field.setCaption(title);
            grid.addComponent(field, 3, 9);
        } else if("inheritanceType".equals(propertyId)) {
            addRow(title, field, 10);
        } else if("discriminatorColumnName".equals(propertyId)) {
            addRow(title, field, 11);
        } else if("discriminatorType".equals(propertyId)) {
            addRow(title, field, 12);
        } else if("discriminator".equals(propertyId)) {
            addRow(title, field, 13);
        } else if("primaryKeyJoinColumnName".equals(propertyId)) {
            addRow(title, field, 14);
        } else if("primaryKeyReferencedColumnName".equals(propertyId)) {
            addRow(title, field, 15);
        }
    }
}
