/*
 * Tracks a TransactionListenerDescriptor with a settable flag and can give its qualified name as
 * it was before a rename.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListenerDescriptor;

public class NamedFlaggedModelTracked extends Tracked<TransactionListenerDescriptor> {

    private TransactionListenerDescriptor model;
    private boolean flagged;

    public NamedFlaggedModelTracked(TransactionListenerDescriptor model, Object source, boolean flagged) {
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
     * Each changed part is replaced by its old value from the change set. Example: the package
     * moved from x.old to x.new and the class C kept its name, so the result is x.old.C. With no
     * recorded rename, including before resetChanges has run, this returns the model's getFqn.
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
