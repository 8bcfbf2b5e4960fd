/*
 * Adapts a numeric dialog close action to a ConfirmListener: action 0 is passed on as true, any
 * other action as false, and nothing happens when no listener is set.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmListener;

    class DialogCloseAdapter implements  CloseCallback{

        final ConfirmListener callback;
        final App app;

        DialogCloseAdapter(App app, ConfirmListener callback) {
            this.app = app;
            this.callback = callback;
        }

        @Override
        public void onClose(int action) {
            if (callback == null) {
                return;
            }
            callback.onClose(action == 0);
        }
    }
