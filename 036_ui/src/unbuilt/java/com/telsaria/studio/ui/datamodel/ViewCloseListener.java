/*
 * Removes a view through its owning navigator content once a close confirmation returns confirmed;
 * a declined confirmation leaves the view in place.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.ConfirmListener;

class ViewCloseListener implements ConfirmListener {

    final View view;
    final DataModelNavigatorContent owner;

    ViewCloseListener(DataModelNavigatorContent owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            owner.removeView(view);
        }
    }
}
