/*
 * Locates one view property by its view and its direct owner, which is either the View or a parent
 * View.Property, and removes it through a PropertyRemover run by AppLock.execute.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.common.model.View;

public class PropertyReference {

    private final View view;
    final Object owner;
    final View.Property property;

    public PropertyReference(View view, Object owner, View.Property property) {
        this.view = view;
        this.owner = owner;
        this.property = property;
    }

    public Object getOwner() {
        return owner;
    }

    public View.Property getProperty() {
        return property;
    }

    public View getView() {
        return view;
    }

    /**
     * Unboxes the Boolean that PropertyRemover.call returns through execute.
     */
    public boolean remove(AppLock backendServices) {
        return (Boolean) backendServices.execute(new PropertyRemover(this));
    }
}
