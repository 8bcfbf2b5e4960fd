package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.backend.screen.dommodel.resolver.ScreenConfigResolver;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * An "include" entry of a screens config: its file attribute resolves to the included config's root.
 */
public interface IncludeItem extends DomElement {
    @Attribute("file")
    @Convert(ScreenConfigResolver.class)
    GenericAttributeValue<ScreenConfigRootElement> getScreenConfig();
}
