/*
 * Callable that detaches the referenced property from its owner's list, so that
 * PropertyReference.remove can run the removal through AppLock.execute.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.View;

import java.util.concurrent.Callable;

class PropertyRemover implements Callable {
    final PropertyReference reference;

    PropertyRemover(PropertyReference reference) {
        this.reference = reference;
    }

    /**
     * Chooses the list by owner type: a View's properties or a property's sub-properties; any
     * other owner returns false and changes nothing.
     */
    public Boolean removeReference() {
        if (reference.owner instanceof View) {
            return ((View) reference.owner).getProperties().remove(reference.property);
        } else if (reference.owner instanceof View.Property) {
            return ((View.Property) reference.owner).getSubProperties().remove(reference.property);
        }
        return false;
    }

    @Override
    public Object call() {
        return removeReference();
    }
}
