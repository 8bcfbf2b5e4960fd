/*
 * Confirmation callback bound to one view and the navigator content that shows it. A true close
 * result makes the owner remove that view; a false result leaves it in place.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.ConfirmListener;

public class ViewCloseHandler implements ConfirmListener {

    final View view;
    final DataModelNavigatorContent owner;

    public ViewCloseHandler(DataModelNavigatorContent owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClose(boolean result) {
        if (result) {
            owner.removeView(view);
        }
    }
}
