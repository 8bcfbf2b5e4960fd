/*
 * Wraps one View.Property and exposes its view and fetch type as bindable properties. Each setter
 * writes to the property and fires a change, which ViewEditorPresentationModel listens to in order
 * to update its builder and tree.
 */
package com.telsaria.studio.intellij.ui.view;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.common.model.View.FetchType;
import com.jgoodies.binding.beans.Model;

public class ViewPropertyBindingModel extends Model {
    private View.Property property;

    public ViewPropertyBindingModel(View.Property property) {
        this.property = property;
    }

    public View getView() {
        return property.getView();
    }
    public void setView(View view) {
        // The old view is captured first so listeners receive both views, which the builder's view
        // swap needs.
        View oldView = getView();
        property.setView(view);
        firePropertyChange("view", oldView, view);
    }

    public FetchType getFetchType() {
        return property.getFetchType();
    }
    public void setFetchType(FetchType fetchType) {
        FetchType oldType = getFetchType();
        property.setFetchType(fetchType);
        firePropertyChange("fetchType", oldType, fetchType);
    }

    public View.Property getProperty() {
        return property;
    }

}
