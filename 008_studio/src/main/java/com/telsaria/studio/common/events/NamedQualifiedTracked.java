/*
 * Tracks an EntityListenerConfig with a settable flag and can rebuild its qualified name from
 * before a rename.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListenerConfig;

public class NamedQualifiedTracked extends Tracked<EntityListenerConfig> {

    private EntityListenerConfig model;
    private boolean flagged;

    public NamedQualifiedTracked(EntityListenerConfig model, Object source, boolean flagged) {
        super(model, source);
        this.model = model;
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean hasNameOverride() {
        return changes.hasChange("className") || changes.hasChange("packageName");
    }

    /**
     * Example: className changed from A to B and packageName from p to q; both old values are
     * used, giving p.A. If neither part changed, or no changes have been recorded yet, the model's
     * getFqn is returned instead.
     */
    public String getQualifiedName() {
        if (hasNameOverride()) {
            String className = changes.hasChange("className") ? changes.<String>getPrevious("className") : model.getClassName();
            String packageName = changes.hasChange("packageName") ? changes.<String>getPrevious("packageName") : model.getPackageName();
            return packageName + "." + className;
        } else {
            return model.getFqn();
        }
    }

}
