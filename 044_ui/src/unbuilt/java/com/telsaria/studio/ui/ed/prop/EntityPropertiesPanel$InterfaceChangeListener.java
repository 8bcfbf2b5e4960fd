package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Property;

/**
 * Adds or removes the system attributes of interface fqn when its checkbox toggles. checkInterface
 * mutes it with setEnabled while it sets values itself.
 */
class EntityPropertiesPanel$InterfaceChangeListener implements Property.ValueChangeListener {

    private String fqn;

    private boolean enabled;

    final EntityPropertiesPanel panel;

    public EntityPropertiesPanel$InterfaceChangeListener(EntityPropertiesPanel panel, String fqn) {
        this.panel = panel;
        this.enabled = true;
        this.fqn = fqn;
    }

    public String getFqn() {
        return fqn;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (!enabled)
            return;

        boolean value = (Boolean) event.getProperty().getValue();
        panel.manageSystemAttributes(fqn, value);
    }

}
