/*
 * Writes a view through the owner's view writer, using the plain write for an update and the write
 * that takes options otherwise, so options apply only to non-update writes. A
 * ConfigSyntaxException is not rethrown but posted as an ErrorNotification with the exception
 * details.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.ConfigMode;
import com.telsaria.studio.common.event.ErrorNotification;
import com.telsaria.studio.common.event.ViewOptions;
import com.telsaria.studio.common.exception.ConfigSyntaxException;
import com.telsaria.studio.common.model.View;

class ViewWriteTask implements Runnable {
    final ConfigMode viewState;
    final View view;
    final ViewOptions options;
    final ViewController owner;

    ViewWriteTask(ViewController owner, ConfigMode viewState, View view, ViewOptions options) {
        this.owner = owner;
        this.viewState = viewState;
        this.view = view;
        this.options = options;
    }

    @Override
    public void run() {
        try {
            if (viewState.isUpdate()) {
                owner.viewWriter.write(view);
            } else {
                owner.viewWriter.write(view, options);
            }
        } catch (ConfigSyntaxException e) {
            owner.eventBus.post(new ErrorNotification("Cannot write view",
                    "Cannot write view into config with syntax errors. Invalid config: " + e.getDetails()));
        }
    }
}
