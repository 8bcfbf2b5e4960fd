/*
 * Passed by TypeChangeListener to removeInverseAttribute. On change it refills the panel's type
 * items and then offers an inverse attribute, reaching the panel through the listener.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.designer.ChangeCallback;

class TypeChangeCallback implements ChangeCallback {

    final TypeChangeListener $host;

    TypeChangeCallback(TypeChangeListener listener) {
        $host = listener;
    }

    @Override
    public void onChange() {
        $host.$host.fillTypeItems();
        $host.$host.offerInverseAttribute();
    }
}
