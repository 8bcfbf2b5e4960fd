/*
 * Defers a call to the properties page's apply method, carrying the changed flag captured at
 * construction so a later run passes that same value.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

class ApplyRunnable
    implements Runnable {
    final ProjectPropertiesPage owner;
    final boolean changed;

    public void run() {
        owner.apply(changed);
    }

    ApplyRunnable(ProjectPropertiesPage owner, boolean changed) {
        this.owner = owner;
        this.changed = changed;
    }
}
