/*
 * Change-tracking event for a BeanDefinition that passes the component and source straight to the
 * parent constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.BeanDefinition;

public class ElementStateEvent extends ChangeTrackingEvent<BeanDefinition> {
    public ElementStateEvent(BeanDefinition component, Object source) {
        super(component, source);
    }
}
