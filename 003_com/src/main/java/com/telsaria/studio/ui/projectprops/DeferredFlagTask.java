/*
 * Packs a call to the owner's doApply into a Runnable, so it can be scheduled now and run later
 * with the flag captured here.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
public class DeferredFlagTask implements Runnable {
    final boolean flag;
    final ProjectPropertiesPage owner;

    public DeferredFlagTask(ProjectPropertiesPage owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public void run() {
        this.owner.doApply(this.flag);
    }
}
