/*
 * Holds one BeanDefinition, set in the constructor and exposed only through its getter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.BeanDefinition;

public class ModelHolder {
    private BeanDefinition model;

    public ModelHolder(BeanDefinition model) {
        this.model = model;
    }

    public BeanDefinition getModel() {
        return model;
    }
}
