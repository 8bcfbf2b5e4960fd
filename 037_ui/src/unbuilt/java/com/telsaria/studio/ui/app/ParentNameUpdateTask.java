/*
 * Changes the parent name of every view in a config whose parent equals the old name, and writes
 * each changed view back through the owner's view writer. Objects.equals lets a null old name
 * match views that have no parent. If writing one view raises a syntax error, it is posted as an
 * ErrorNotification and the loop goes on to the remaining views, with the in-memory rename already
 * applied.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.ErrorNotification;
import com.telsaria.studio.common.exception.ConfigSyntaxException;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.View;

import java.util.List;
import java.util.Objects;

class ParentNameUpdateTask implements Runnable {
    final Config config;
    final String oldParentName;
    final String newParentName;
    final ViewController owner;

    ParentNameUpdateTask(ViewController owner, Config config, String oldParentName, String newParentName) {
        this.owner = owner;
        this.config = config;
        this.oldParentName = oldParentName;
        this.newParentName = newParentName;
    }

    @Override
    public void run() {
        List<View> views = (List<View>) (List) config.getViews();
        for (View view : views) {
            if (Objects.equals(oldParentName, view.getParentName())) {
                view.setParentName(newParentName);

                try {
                    owner.viewWriter.write(view);
                } catch (ConfigSyntaxException e) {
                    owner.eventBus.post(new ErrorNotification("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e.getDetails()));
                }
            }
        }
    }
}
