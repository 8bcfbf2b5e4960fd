/*
 * Removes one view property from whichever object holds it, wrapped as a Callable so it can be run
 * through an executor such as the application lock.
 */
package com.telsaria.studio.backend.db.views;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View.Property;

import java.util.concurrent.Callable;

class RemovePropertyTask implements Callable {
    final ViewPropertyRef ref;

    RemovePropertyTask(ViewPropertyRef ref) {
        this.ref = ref;
    }

    /**
     * The result comes from the holder list's remove, so it is false when the property was not in
     * that list; an owner that is neither a View nor a Property is left untouched and also yields
     * false.
     */
    public Boolean doRemove() {
        if (ref.owner instanceof View) {
            return ((View) ref.owner).getProperties().remove(ref.property);
        } else if (ref.owner instanceof Property) {
            return ((Property) ref.owner).getSubProperties().remove(ref.property);
        }
        return false;
    }

    @Override
    public Object call() {
        return doRemove();
    }
}
