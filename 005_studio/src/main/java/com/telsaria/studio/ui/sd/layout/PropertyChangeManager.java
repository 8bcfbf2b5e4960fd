package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

/**
 * Routes property edits of designer components: setComponentProperty announces a new value, and
 * every registered ComponentPropertyListener (the editor tools, the properties editor) applies or
 * mirrors it.
 */
public interface PropertyChangeManager {

    void setComponentProperty(Component component, ComponentProperty property, Object newValue);

    void addListener(ComponentPropertyListener listener);

    void removeListener(ComponentPropertyListener listener);

    interface ComponentPropertyListener {
        void componentPropertyChange(Component component, ComponentProperty property, Object newValue);
    }
}
