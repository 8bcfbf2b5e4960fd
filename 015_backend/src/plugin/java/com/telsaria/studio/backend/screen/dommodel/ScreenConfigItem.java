package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.backend.screen.dommodel.resolver.ScreenReferenceResolver;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * A "screen" entry of a screens config: the screen id and its XML descriptor, resolved to the
 * descriptor's ScreenItem root.
 */
public interface ScreenConfigItem extends IdElement {
    @Attribute("id")
    GenericAttributeValue<String> getId();

    @Attribute("template")
    @Convert(ScreenReferenceResolver.class)
    GenericAttributeValue<ScreenItem> getScreen();
}
