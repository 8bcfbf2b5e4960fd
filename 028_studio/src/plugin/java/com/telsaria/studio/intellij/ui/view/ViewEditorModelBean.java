/*
 * Exposes a View's fields as bound JGoodies bean properties. Each setter writes through to the
 * View and then fires a change event with the old and new values, so bound components and
 * listeners can react. viewConfig is also vetoable: if a listener vetoes, the old config is
 * restored and a change back to it is fired. showSystemProperties lives only in the bean, not in
 * the View.
 */
package com.telsaria.studio.intellij.ui.view;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewConfig;
import com.jgoodies.common.bean.Bean;

import java.beans.PropertyVetoException;
import java.util.List;

public class ViewEditorModelBean extends Bean {
    /**
     * Every setter except setShowSystemProperties mutates this view directly.
     */
    private final View view;
    private boolean showSystemProperties;

    public ViewEditorModelBean(View view) {
        this.view = view;
    }

    public Entity getEntity() {
        return view.getEntity();
    }
    public void setEntity(Entity entity) {
        // The old value is read before the write, so the event carries the real previous entity.
        // PropertyChangeSupport drops events whose non-null old and new values are equal.
        Entity oldEntity = getEntity();
        this.view.setEntity(entity);
        firePropertyChange("entity", oldEntity, entity);
    }

    public boolean isOverwrite() {
        return view.isOverwrite();
    }
    public void setOverwrite(boolean overwrite) {
        boolean oldOverwrite = isOverwrite();
        this.view.setOverwrite(overwrite);
        firePropertyChange("overwrite", oldOverwrite, overwrite);
    }


    public boolean isSystemProperties() {
        return view.isSystemProperties();
    }
    public void setSystemProperties(boolean property) {
        boolean oldProperty = isSystemProperties();
        view.setSystemProperties(property);
        firePropertyChange("systemProperties", oldProperty, property);
    }


    public String getName() {
        return view.getName();
    }
    public void setName(String name) {
        String oldName = getName();
        view.setName(name);
        firePropertyChange("name", oldName, name);
    }

    public String getParentName() {
        return view.getParentName();
    }
    public void setParentName(String parentName) {
        String oldParentName = getParentName();
        view.setParentName(parentName);
        firePropertyChange("parentName", oldParentName, parentName);
    }

    public ViewConfig getViewConfig() {
        return view.getViewConfig();
    }
    public void setViewConfig(ViewConfig viewConfig) {
        ViewConfig oldViewConfig = getViewConfig();
        view.setViewConfig(viewConfig);
        // The new config is already on the View when vetoable listeners run, so they see it
        // applied.
        try {
            fireVetoableChange("viewConfig", oldViewConfig, viewConfig);
        } catch (PropertyVetoException ex) {
            // On a veto, the View is reverted and a change from the rejected config back to the
            // old one is fired, so bound components resync. No normal change event follows.
            view.setViewConfig(oldViewConfig);
            firePropertyChange("viewConfig", viewConfig, oldViewConfig);
            return;
        }
        firePropertyChange("viewConfig", oldViewConfig, viewConfig);
    }

    public List<View.Property> getProperties() {
        return view.getProperties();
    }
    public void setProperties(List<View.Property> properties) {
        // If the same list instance is passed back, old and new are equal, so no event is
        // delivered.
        List<View.Property> oldProperties = getProperties();
        view.setProperties(properties);
        firePropertyChange("properties", oldProperties, properties);
    }

    public boolean isShowSystemProperties() {
        return showSystemProperties;
    }
    public void setShowSystemProperties(boolean showSystemProperties) {
        boolean oldShow = isShowSystemProperties();
        this.showSystemProperties = showSystemProperties;
        // Only listeners and the presentation model's tree care about this flag; the View itself
        // never changes here.
        firePropertyChange("showSystemProperties", oldShow, showSystemProperties);
    }

    public View getView() {
        return view;
    }

}
