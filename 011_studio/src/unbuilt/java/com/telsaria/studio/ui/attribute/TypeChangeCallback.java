/*
 * Runs once a type conflict is resolved: the type choices are refreshed first, then the inverse
 * attribute is confirmed.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.datamodel.ResolutionCallback;

class TypeChangeCallback implements ResolutionCallback {

    final TypeChangeListener listener;

    TypeChangeCallback(TypeChangeListener typeChangeListener) {
        listener = typeChangeListener;
    }

    @Override
    public void onResolved() {
        listener.panel.refreshTypeItems();
        listener.panel.confirmInverseAttribute();
    }
}
