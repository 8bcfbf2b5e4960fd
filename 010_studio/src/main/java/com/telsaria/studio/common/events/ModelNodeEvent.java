/*
 * Change-tracking event for a BeanDefinition, adding nothing to the base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.BeanDefinition;

public class ModelNodeEvent extends ChangeTrackingEvent<BeanDefinition> {
    public ModelNodeEvent(BeanDefinition object, Object source) {
        super(object, source);
    }
}
