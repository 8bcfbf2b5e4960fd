package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

/**
 * The plug-in's editor of a property whose value is an object (actions, columns, validators,
 * resources, ...): an IDE dialog that UiDesignerAdapter creates. It is given the current value and
 * hands the edited value to the commit listener.
 */
public interface ObjectPropertyHandler {

    void editProperty(@Nullable Object value, CommitListener commitListener);

    void setTitle(String title);

    /**
     * The form the web studio's ObjectPropertyField calls (TabularPropertiesEditor shows the
     * handlers in that field): the edited value is written into the field.
     */
    default void editProperty(@Nullable Object value, Field field) {
        editProperty(value, field::setValue);
    }

    /**
     * Receives the edited value.
     */
    interface CommitListener {
        void commitValue(Object value);
    }

    /**
     * A commit listener that can also set properties of other designer components, as editors do
     * that create a component (a datasource) for the edited one.
     */
    interface CommitListenerWithComponentPropertyChanger extends CommitListener {
        void setComponentProperty(Component component, ComponentProperty property, Object value);
    }
}
