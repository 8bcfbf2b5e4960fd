/*
 * Model change event for a TransactionListener that records whether the listener is new and can
 * rebuild the listener's fully qualified name as it was before the change.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListener;

public class TransactionListenerChangeEvent extends ModelChangeEvent<TransactionListener> {

    /**
     * Kept alongside the inherited object so getPrevFqn can read the current class and package
     * names.
     */
    private TransactionListener object;
    private boolean isNew;

    public TransactionListenerChangeEvent(TransactionListener object, Object source, boolean isNew) {
        super(object, source);
        this.object = object;
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * True when the inherited change record marks className, packageName or both as changed.
     */
    public boolean isFqnChanged() {
        return changes.isChanged("className") || changes.isChanged("packageName");
    }

    public String getPrevFqn() {
        if (isFqnChanged()) {
            // Each part falls back to its current value when only the other part changed; for
            // example, a package changed from a.b to c.d with class X unchanged gives a.b.X.
            String prevClassName = changes.isChanged("className") ? (String) changes.getPrev("className") : object.getClassName();
            String prevPackageName = changes.isChanged("packageName") ? (String) changes.getPrev("packageName") : object.getPackageName();
            return prevPackageName + "." + prevClassName;
        } else {
            return object.getFqn();
        }
    }
}
