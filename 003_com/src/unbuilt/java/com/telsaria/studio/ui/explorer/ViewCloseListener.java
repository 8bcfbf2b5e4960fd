/*
 * Confirmation callback that removes the given view from the navigator when onClose receives true;
 * on false nothing happens.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.CloseCallback;

class ViewCloseListener implements CloseCallback {
    final View view;
    final DataModelNavigatorContent navigator;

    ViewCloseListener(DataModelNavigatorContent navigator, View view) {
        this.navigator = navigator;
        this.view = view;
    }

    @Override
    public void onClose(boolean doSave) {
        if (doSave) navigator.removeView(view);
    }
}
