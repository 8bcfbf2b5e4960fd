/*
 * Persists a committed view through the owner's view store. A write-only event is written plainly,
 * and any other is committed with the entity snapshot as the change source. A
 * ConfigSyntaxException becomes a MessageEvent with the error details, posted to the owner's event
 * bus.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.EntitySnapshot;
import com.telsaria.studio.common.events.MessageEvent;
import com.telsaria.studio.common.event.ViewCommitEvent;
import com.telsaria.studio.common.exception.ConfigSyntaxException;
import com.telsaria.studio.common.model.View;

class ViewWriteTask implements Runnable {
    final ViewCommitEvent changeInfo;
    final View view;
    final EntitySnapshot changeSource;
    final ConfigSyncListener owner;

    ViewWriteTask(ConfigSyncListener owner, ViewCommitEvent changeInfo, View view, EntitySnapshot changeSource) {
        this.owner = owner;
        this.changeInfo = changeInfo;
        this.view = view;
        this.changeSource = changeSource;
    }

    @Override
    public void run() {
        try {
            if (changeInfo.isWriteOnly()) {
                owner.viewStore.write(view);
            } else {
                owner.viewStore.commit(view, changeSource);
            }
        } catch (ConfigSyntaxException e) {
            owner.eventBus.post(new MessageEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e.getDetails()));
        }
    }
}
