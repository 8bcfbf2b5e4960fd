package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * Properties table that puts fields into one FormGridLayout, except precision, scale and the two
 * separators, which are paired inside twin layouts.
 */
class AttributePropertiesPanel$AttributeForm extends PropertiesTable {
    private FormGridLayout mainLayout = new FormGridLayout();
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$AttributeForm(AttributePropertiesPanel panel, AttributePropertiesPanel$FormFieldFactory fieldFactory) {
        super(fieldFactory);
        this.panel = panel;
        this.mainLayout.removeStyleName("form-grid-layout");
        this.setLayout(this.mainLayout);
    }

    protected void attachField(Object propertyId, Field field) {
        if (!"precision".equals(propertyId) && !"scale".equals(propertyId) && !"groupSep".equals(propertyId) && !"decimalSep".equals(propertyId)) {
            this.mainLayout.addField(field);
        } else {
            // precision/scale and the two separators are each placed together in a shared layout
            String id = !"precision".equals(propertyId) && !"scale".equals(propertyId) ? "groupDecimalSep" : "precisionScale";
            AttributePropertiesPanel$TwinPropertyLayout twinPropertyLayout = this.getTwinPropertyLayout(id);
            // The first field of a pair creates the twin layout and adds it to the grid. The
            // second field finds it by id and joins it, so each id is added only once.
            if (twinPropertyLayout == null) {
                twinPropertyLayout = new AttributePropertiesPanel$TwinPropertyLayout(this.panel, id);
                this.mainLayout.addComponentInRow(twinPropertyLayout, 1, 1);
            }

            twinPropertyLayout.addField(field);
        }
    }

    protected void detachField(Field field) {
        // Fields inside a twin layout are not direct grid children, so removal and visibility have
        // to go through the twin layout that wraps them.
        AttributePropertiesPanel$TwinPropertyLayout twinPropertyLayout = this.getTwinPropertyLayout(field);
        if (twinPropertyLayout != null) {
            twinPropertyLayout.removeFiled(field);
        } else {
            this.mainLayout.removeField(field);
        }

    }

    public void setVisibleField(Component field, boolean visible) {
        AttributePropertiesPanel$TwinPropertyLayout twinPropertyLayout = this.getTwinPropertyLayout(field);
        if (twinPropertyLayout != null) {
            twinPropertyLayout.setVisibleField(field, visible);
        } else {
            this.mainLayout.setVisibleField(field, visible);
        }

    }

    /**
     * Returns the first twin layout that wraps the given component, or null when the component
     * sits directly in the grid.
     */
    @Nullable
    private AttributePropertiesPanel$TwinPropertyLayout getTwinPropertyLayout(Component field) {
        Iterator iterator = this.mainLayout.iterator();

        Component component;
        do {
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                component = (Component) iterator.next();
            } while (!(component instanceof AttributePropertiesPanel$TwinPropertyLayout));
        } while (((AttributePropertiesPanel$TwinPropertyLayout) component).getWrapBox(field) == null);

        return (AttributePropertiesPanel$TwinPropertyLayout) component;
    }

    /**
     * Returns the twin layout with the given id, or null if no field of that pair has been
     * attached yet.
     */
    @Nullable
    private AttributePropertiesPanel$TwinPropertyLayout getTwinPropertyLayout(String id) {
        Iterator iterator = this.mainLayout.iterator();

        Component component;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            component = (Component) iterator.next();
        } while (!(component instanceof AttributePropertiesPanel$TwinPropertyLayout) || !id.equals(((AttributePropertiesPanel$TwinPropertyLayout) component).getId()));

        return (AttributePropertiesPanel$TwinPropertyLayout) component;
    }
}
