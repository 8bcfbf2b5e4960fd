package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.backend.BackendServices;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

/**
 * Owner is the View for a top-level property or the parent ViewProperty for a nested one.
 */
public class PropertyReference {

    private final View view;
    final Object owner;
    final ViewProperty property;

    public PropertyReference(View view, Object owner, ViewProperty property) {
        this.view = view;
        this.owner = owner;
        this.property = property;
    }

    public Object getOwner() {
        return owner;
    }

    public ViewProperty getProperty() {
        return property;
    }

    public View getView() {
        return view;
    }

    public boolean remove(BackendServices backendServices) {
        // A null result would throw on unboxing.
        return (Boolean) backendServices.execute(new PropertyRemover(this));
    }
}
