package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.backend.screen.dommodel.resolver.ScreenConfigResolver;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * An "include" tag of a screen config file; its file attribute is resolved to the root of the
 * included screen config.
 */
public interface IncludeItem extends DomElement {
    @Attribute("file")
    @Convert(ScreenConfigResolver.class)
    GenericAttributeValue<ScreenConfigRootElement> getScreenConfig();
}
