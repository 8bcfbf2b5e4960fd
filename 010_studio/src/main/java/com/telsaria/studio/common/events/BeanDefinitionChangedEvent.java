/*
 * Event reporting a change to a BeanDefinition, with reloading and forced flags fixed at
 * construction; only the target can be replaced later.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.BeanDefinition;

public class BeanDefinitionChangedEvent {

    private boolean reloading;

    private BeanDefinition target;

    private boolean forced;

    /**
     * Arguments come as target, reloading, forced, unlike the field order, so swapping the two
     * booleans compiles silently.
     */
    public BeanDefinitionChangedEvent(BeanDefinition target, boolean reloading, boolean forced) {
        this.target = target;
        this.reloading = reloading;
        this.forced = forced;
    }

    public BeanDefinition getTarget() {
        return target;
    }

    public void setTarget(BeanDefinition target) {
        this.target = target;
    }

    public boolean isReloading() {
        return reloading;
    }

    public boolean isForced() {
        return forced;
    }
}
