package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ConfirmationListener;

    /**
     * Maps action 0 to true and any other action to false. A null callback ignores the close.
     */
    class DialogCloseAdapter implements  CloseCallback{

        final ConfirmationListener callback;
        final App app;

        DialogCloseAdapter(App app, ConfirmationListener callback) {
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
