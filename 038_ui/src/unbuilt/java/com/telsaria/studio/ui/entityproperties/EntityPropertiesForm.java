/*
 * Lays out the entity's properties in a grid of 4 columns and 15 rows instead of the default form
 * layout. The field factory builds each field, and attachField places it at a fixed row chosen by
 * property id. Most fields get a caption label in column 0 and span columns 1 to 3, while
 * checkboxes take a single cell and carry their own caption. Whether the project group has a base
 * project decides if creatable and hasUuid are placed, and where versioned goes. detachField
 * undoes the placement and also removes the label that the panel finds for the field.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.backend.project.ProjectGroupUtils;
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
    final EntityPropertiesPanel panel;
    private GridLayout layout;
    private boolean inBaseProject;

    public EntityPropertiesForm(EntityPropertiesPanel panel, BeanItem beanItem) {
        this.panel = panel;
        // This is computed once at construction, so the row layout does not follow later changes
        // to the project group.
        inBaseProject = ProjectGroupUtils.hasBaseProject(panel.project.getBaseProjectsGroup());

        // Rows 0 to 14 match the rows attachField uses. Columns 1 to 3 share the extra width, and
        // column 0 keeps the natural width of its labels. Empty rows are hidden, for example row 8
        // when there is no base project.
        layout = new GridLayout(4, 15);
        layout.setColumnExpandRatio(1, 1.0f);
        layout.setColumnExpandRatio(2, 1.0f);
        layout.setColumnExpandRatio(3, 1.0f);
        layout.setWidth("100%");
        layout.setSpacing(true);
        layout.setHideEmptyRowsAndColumns(true);

        setLayout(layout);
        // The form is unbuffered, so edits go straight to the bean item, and values that fail
        // validation are not committed.
        setBuffered(false);
        setInvalidCommitted(false);
        setImmediate(true);
        setFormFieldFactory(new EntityFieldFactory(panel));

        // This must come last because it creates and attaches the fields, which needs the factory
        // and the layout to be set already.
        setItemDataSource(beanItem);
    }


    private void addRow(@Nullable String caption, Field field, int row) {
        // With a null caption, only the field is placed, still spanning columns 1 to 3.
        if (caption != null) {
            Label label = new Label(caption);
            label.setWidthUndefined();
            layout.addComponent(label, 0, row);
            layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        }
        layout.addComponent(field, 1, row, 3, row);
        layout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
    }

    @Override
    protected void detachField(Field field) {
        // The label found by the panel is removed with the field, so that no orphan caption is
        // left in column 0.
        HasComponents layoutField = field.getParent();
        if (layoutField instanceof GridLayout) {
            Label label = panel.findFieldLabel((GridLayout) layoutField, field);
            if (label != null) {
                ((GridLayout)layoutField).removeComponent(label);
            }
            ((GridLayout)layoutField).removeComponent(field);
        } else if (layoutField instanceof ComponentContainer) {
            ((ComponentContainer)layoutField).removeComponent(field);
        }
    }

    @Override
    protected void attachField(Object propertyId, Field field) {
        // The message key is built from the property id, for example "table" gives
        // "EntityPropertiesPanel.table".
        String caption = panel.context.getMessage(String.format("EntityPropertiesPanel.%s", propertyId));

        if ("className".equals(propertyId)) {
            addRow(caption, field, 0);
        } else if ("packageName".equals(propertyId)) {
            addRow(caption, field, 1);
        } else if ("name".equals(propertyId)) {
            addRow(caption, field, 2);
        } else if ("dataStore".equals(propertyId)) {
            addRow(caption, field, 3);
        } else if ("table".equals(propertyId)) {
            // The table field spans only columns 1 to 2 of row 4, which leaves column 3 for the
            // generateDdl checkbox.
            Label label = new Label(caption);
            label.setWidthUndefined();
            layout.addComponent(label, 0, 4);
            layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
            layout.addComponent(field, 1, 4, 2, 4);
            layout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        } else if ("generateDdl".equals(propertyId)) {
            field.setCaption(caption);
            layout.addComponent(field, 3, 4);
            layout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        } else if ("parent".equals(propertyId)) {
            addRow(caption, field, 5);
        } else if ("mappedSuperclass".equals(propertyId)) {
            field.setCaption(caption);
            layout.addComponent(field, 1, 6);
        } else if ("replaceParent".equals(propertyId)) {
            field.setCaption(caption);
            layout.addComponent(field, 3, 6);
        } else if ("creatable".equals(propertyId) && inBaseProject) {
            field.setCaption(caption);
            layout.addComponent(field, 1, 7);
        } else if ("updatable".equals(propertyId)) {
            field.setCaption(caption);
            layout.addComponent(field, 2, 7);
        } else if ("softDelete".equals(propertyId)) {
            field.setCaption(caption);
            layout.addComponent(field, 3, 7);
        } else if ("versioned".equals(propertyId)) {
            field.setCaption(caption);
            // Without a base project, creatable leaves cell (1,7) free, so versioned takes that
            // cell and row 8 stays empty.
            layout.addComponent(field, 1, inBaseProject ? 8 : 7);
        } else if ("hasUuid".equals(propertyId) && inBaseProject) {
            field.setCaption(caption);
            layout.addComponent(field, 3, 8);
        } else if ("inheritanceType".equals(propertyId)) {
            addRow(caption, field, 9);
        } else if ("discriminatorColumnName".equals(propertyId)) {
            addRow(caption, field, 10);
        } else if ("discriminatorType".equals(propertyId)) {
            addRow(caption, field, 11);
        } else if ("discriminator".equals(propertyId)) {
            addRow(caption, field, 12);
        } else if ("primaryKeyJoinColumnName".equals(propertyId)) {
            addRow(caption, field, 13);
        } else if ("primaryKeyReferencedColumnName".equals(propertyId)) {
            addRow(caption, field, 14);
        }
    }
}
