/*
 * Holds a pair of classes, a ComponentModel subtype and a Vaadin HasComponents container type, set
 * once in the constructor and read through getters, with no setters.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.vaadin.ui.HasComponents;

public class WrapComponentInfo {
    private Class<? extends ComponentModel> containerModelClass;
    private Class<? extends HasComponents> containerClass;

    /**
     * Neither argument is checked for null; the getters return whatever was passed.
     */
    public WrapComponentInfo(Class<? extends ComponentModel> containerModelClass, Class<? extends HasComponents> containerClass) {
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
