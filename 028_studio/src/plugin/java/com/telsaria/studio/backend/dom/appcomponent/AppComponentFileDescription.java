/*
 * Binds XML files whose root tag is app-component to AppComponentItem as their root DOM element.
 */
package com.telsaria.studio.backend.dom.appcomponent;

import com.intellij.util.xml.DomFileDescription;

public class AppComponentFileDescription extends DomFileDescription<AppComponentItem> {
    public AppComponentFileDescription() {
        super(AppComponentItem.class, "app-component");
    }
}
