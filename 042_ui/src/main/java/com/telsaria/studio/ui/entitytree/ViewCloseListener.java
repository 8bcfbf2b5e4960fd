/*
 * Answers a delete confirmation for one view: on true the owner removes that view, and on false
 * nothing happens.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;

class ViewCloseListener implements ConfirmListener {
    final View view;
    final DataModelNavigatorContent owner;

    ViewCloseListener(DataModelNavigatorContent owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClose(boolean delete) {
        if (delete) {
            owner.removeView(view);
        }
    }
}
