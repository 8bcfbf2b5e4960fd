/*
 * Callback for the dialog opened by ConfirmClickListener: only a confirmed close runs
 * applyAndHide, and a cancelled one leaves the row shown and the release not ignored.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.common.ConfirmListener;

class ConfirmResultListener
    implements ConfirmListener {
    final ConfirmClickListener clickListener;

    public void onClose(boolean confirmed) {
        if (confirmed) {
            clickListener.applyAndHide();
        }
    }

    ConfirmResultListener(ConfirmClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
