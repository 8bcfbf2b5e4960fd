package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

/**
 * Design-time stand-in for an add-on component that the designer has no class for: it only
 * keeps the add-on's class name and shows it.
 */
public class GenericAddon extends CustomComponent {

    private final String addonClassName;

    public GenericAddon(String addonClassName) {
        this.addonClassName = addonClassName;
        Label label = new Label(addonClassName);
        label.setSizeUndefined();
        setCompositionRoot(label);
        setStyleName("generic-addon");
    }

    public String getAddonClassName() {
        return addonClassName;
    }
}
