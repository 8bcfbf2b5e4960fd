/*
 * Pairs a component model class with a Vaadin container class (one implementing HasComponents).
 * Both are set once in the constructor and only read back through the getters.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.vaadin.ui.HasComponents;

public class WrapComponentInfo {

    private Class<? extends ComponentModel> containerModelClass;
    private Class<? extends HasComponents> containerClass;

    public WrapComponentInfo(Class<? extends ComponentModel> containerModelClass,
                             Class<? extends HasComponents> containerClass) {
        this.containerModelClass = containerModelClass;
        this.containerClass = containerClass;
    }

    public Class<? extends ComponentModel> getContainerModelClass() {
        return containerModelClass;
    }

    public Class<? extends HasComponents> getContainerClass() {
        return containerClass;
    }
}
