package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.CloseCallback;

class ViewCloseListener implements CloseCallback {
    final View view;
    final DataModelNavigatorContent outer;

    ViewCloseListener(DataModelNavigatorContent outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    @Override
    public void onClose(boolean doSave) {
        // Only a save marks the view modified. Otherwise nothing happens.
        if (doSave) outer.removeView(view);
    }
}
