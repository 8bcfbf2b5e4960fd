/*
 * Confirm callback that selects the given view in the navigator, but only when the dialog closed
 * with a commit; a cancelled dialog leaves the selection unchanged.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.common.ConfirmListener;

class ViewEditCloseListener implements ConfirmListener {
    final ViewDescriptor view;
    final EntitiesNavigatorContent designer;

    ViewEditCloseListener(EntitiesNavigatorContent designer, ViewDescriptor view) {
        this.designer = designer;
        this.view = view;
    }

    @Override
    public void onClose(boolean committed) {
        if (committed) {
            designer.selectView(view);
        }
    }
}
