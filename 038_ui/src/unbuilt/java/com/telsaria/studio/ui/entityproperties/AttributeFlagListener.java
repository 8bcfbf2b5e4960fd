/*
 * Connects a flag checkbox to the entity properties panel. Each value change passes the checkbox
 * state, together with the class name given at construction, to refreshAttributes. Callers that
 * set the checkbox themselves first call setEnabled(false), so that their own write starts no
 * refresh.
 */
package com.telsaria.studio.ui.entityproperties;

import com.vaadin.data.Property;

class AttributeFlagListener implements Property.ValueChangeListener {
    final EntityPropertiesPanel panel;
    private boolean enabled;
    private String entityClassName;

    public AttributeFlagListener(EntityPropertiesPanel panel,String entityClassName) {
        this.panel = panel;
        enabled = true;
        this.entityClassName = entityClassName;
    }

    public String getEntityClassName() {
        return entityClassName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (!enabled) {
            return;
        }

        boolean systemAttrEnabled = (boolean) event.getProperty().getValue();

        panel.refreshAttributes(entityClassName,systemAttrEnabled);
    }
}
