/*
 * Lays out the entity property editor as a form on a four-column grid, with labels in column 0 and
 * fields in columns 1 to 3. Each property goes to a fixed row. Fields come from EntityFieldFactory
 * and are placed by attachField as the form binds the item. detachField removes a field together
 * with its label, so a rebuilt field can take its place. Whether the project's base group supports
 * entity traits decides if the creatable and hasUuid fields appear at all.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.backend.project.ProjectGroups;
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

    final EntityPropertiesPresenter presenter;
    /**
     * True when the base group supports entity traits; it decides whether creatable and hasUuid
     * are shown and where versioned goes.
     */
    private boolean baseProject;

    public EntityPropertiesForm(EntityPropertiesPresenter presenter, BeanItem item) {
        this.presenter = presenter;

        baseProject = ProjectGroups.supportsEntityTraits(presenter.project.getBaseProjectsGroup());

        grid = new GridLayout(4, 15);
        // Only the field columns expand, so the label column keeps the width of its longest label.
        grid.setColumnExpandRatio(1, 1);
        grid.setColumnExpandRatio(2, 1);
        grid.setColumnExpandRatio(3, 1);
        grid.setWidth("100%");
        grid.setSpacing(true);
        // Rows left empty, such as those of properties not shown, collapse instead of leaving
        // gaps.
        grid.setHideEmptyRowsAndColumns(true);

        setLayout(grid);

        // Unbuffered: edits go straight to the bean item, and values that fail validation are not
        // written.
        setBuffered(false);
        setInvalidCommitted(false);
        setImmediate(true);

        // The factory must be set before the data source, because setting the item is what creates
        // and attaches the fields.
        setFormFieldFactory(new EntityFieldFactory(presenter));
        setItemDataSource(item);
    }

    /**
     * A null caption leaves column 0 empty; the field always spans columns 1 to 3 of its row.
     */
    private void addRow(@Nullable String caption, Field field, int row) {
        if (caption != null) {
            Label label = new Label(caption);
            label.setWidthUndefined();
            grid.addComponent(label, 0, row);
            grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        }
        grid.addComponent(field, 1, row, 3, row);
        grid.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
    }

    @Override
    protected void detachField(Field field) {
        // findLabel locates the label placed beside the field so both are removed. Fields in other
        // containers have no separate label.
        HasComponents parent = field.getParent();
        if (parent instanceof GridLayout) {
            Label label = EntityPropertiesPresenter.findLabel(presenter, ((GridLayout) parent), field);
            if (label != null) {
                ((GridLayout) parent).removeComponent(label);
            }
            ((GridLayout) parent).removeComponent(field);
        } else if (parent instanceof ComponentContainer) {
            ((ComponentContainer) parent).removeComponent(field);
        }
    }

    protected void attachField(Object propertyId, Field field) {
        // Captions come from message keys of the form EntityPropertiesPanel.<propertyId>.
        // Properties that match no branch below are not placed in the grid.
        String caption = presenter.messages.getMessage(String.format("EntityPropertiesPanel.%s", propertyId));

        if ("className".equals(propertyId)) {
            addRow(caption, field, 0);
        } else if ("packageName".equals(propertyId)) {
            addRow(caption, field, 1);
        } else if ("name".equals(propertyId)) {
            addRow(caption, field, 2);
        } else if ("dataStore".equals(propertyId)) {
            addRow(caption, field, 3);
        } else if ("table".equals(propertyId)) {
            // The table field spans only columns 1 and 2, so the generateDdl checkbox fits in
            // column 3 of the same row.
            Label label = new Label(caption);
            label.setWidthUndefined();
            grid.addComponent(label, 0, 4);
            grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
            grid.addComponent(field, 1, 4, 2, 4);
            grid.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        } else if ("generateDdl".equals(propertyId)) {
            // Checkboxes carry their own caption instead of a label in column 0.
            field.setCaption(caption);
            grid.addComponent(field, 3, 4);
            grid.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        } else if ("parent".equals(propertyId)) {
            addRow(caption, field, 5);
        } else if ("mappedSuperclass".equals(propertyId)) {
            field.setCaption(caption);
            grid.addComponent(field, 1, 6);
        } else if ("replaceParent".equals(propertyId)) {
            field.setCaption(caption);
            grid.addComponent(field, 3, 6);
        } else if ("creatable".equals(propertyId) && baseProject) {
            field.setCaption(caption);
            grid.addComponent(field, 1, 7);
        } else if ("updatable".equals(propertyId)) {
            field.setCaption(caption);
            grid.addComponent(field, 2, 7);
        } else if ("softDelete".equals(propertyId)) {
            field.setCaption(caption);
            grid.addComponent(field, 3, 7);
        } else if ("versioned".equals(propertyId)) {
            field.setCaption(caption);
            // Without the creatable field, versioned takes its place at column 1 of row 7;
            // otherwise it goes to row 8 beside hasUuid.
            grid.addComponent(field, 1, baseProject ? 8 : 7);
        } else if ("hasUuid".equals(propertyId) && baseProject) {
            field.setCaption(caption);
            grid.addComponent(field, 3, 8);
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
