/*
 * Removes a referenced view property from whichever holder owns it, packaged as a Callable so the
 * removal can run through an application lock.
 */
package com.telsaria.studio.backend.view.config;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View.Property;

import java.util.concurrent.Callable;

class RemovePropertyTask implements Callable {
    final ViewPropertyRef ref;

    RemovePropertyTask(ViewPropertyRef ref) {
        this.ref = ref;
    }

    /**
     * Returns false if the parent is neither a View nor a Property; otherwise it returns the
     * list's own remove result, which relies on the property's equality.
     */
    public Boolean removeProperty() {
        if (ref.parent instanceof View) {
            return ((View) ref.parent).getProperties().remove(ref.property);
        } else if (ref.parent instanceof Property) {
            return ((Property) ref.parent).getSubProperties().remove(ref.property);
        }
        return false;
    }

    @Override
    public Object call() {
        return removeProperty();
    }
}
