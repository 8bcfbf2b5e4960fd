/*
 * When dependent changes finish, reloads the panel's attributes and then updates its form,
 * reaching the panel through the given type change listener.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.ui.attribute.CompletionCallback;

class ReloadCallback implements CompletionCallback {

    final TypeChangeListener listener;

    ReloadCallback(TypeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        listener.panel.reloadAttributes();
        listener.panel.updateForm();
    }
}
